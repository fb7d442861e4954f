/*
 * Runner for the PATCH mode: validates the configured start version, then runs the scripts of
 * every version folder newer than it, oldest first, through the shared start of
 * AbstractScriptRunner. Validation happens before any folder lookup or connection, and a failed
 * check ends the run with an exception.
 */
package ru.cyvomex.dtm.runner;

import java.io.IOException;
import java.lang.module.ModuleDescriptor.Version;
import java.sql.SQLException;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.core.io.ResourceLoader;
import org.springframework.stereotype.Service;

import ru.cyvomex.dtm.configuration.ApplicationConfiguration;
import ru.cyvomex.dtm.model.RunType;

@Service
public class PatchScriptRunner extends AbstractScriptRunner {
    private static final Logger log = LoggerFactory.getLogger(PatchScriptRunner.class);

    /**
     * isValidConfig rejects any start version below this one.
     */
    private static final String MINIMAL_SUPPORTED_VERSION = "2.1.0";

    public PatchScriptRunner(final ApplicationConfiguration configuration, final ResourceLoader resourceLoader) {
        super(resourceLoader, configuration);
    }

    @Override
    public RunType getRunType() {
        return RunType.PATCH;
    }

    @Override
    public void start() throws IOException, SQLException {
        if (! isValidConfig()) {
            throw new RuntimeException("Datamart wasn't updated because of errors.");
        }

        log.info("Update Datamart starting from " + getConfiguration().getStartVersion() + " version.");
        log.info("Scripts from following folders going to be run:");
        // This lookup scans the classpath; super.start repeats the scan to load the same folders.
        for (String path : getFoldersWithScriptsForExecution()) {
            log.info("   " + path);
        }

        super.start();
    }

    @Override
    protected List<String> getFoldersWithScriptsForExecution() {
        String startVersion = getConfiguration().getStartVersion();
        Integer[] startVersionParts = getVersionParts(startVersion);

        List<String> allSupportedVersions = getAllSupportedVersions();
        // Keeps only versions strictly newer than the start version, comparing part by part from
        // major down; equal versions fall through to false. Example: start 2.1.0 with folders
        // 2.1.0, 2.1.1 and 2.2.0 keeps 2.1.1 and 2.2.0.
        List<String> versionsToExecute = allSupportedVersions.stream()
                .filter(v -> {
                    Integer[] parts = getVersionParts(v);
                    // Both arrays have three parts here, because folder names match d.d.d and
                    // isValidConfig has already checked the start version.
                    for (int i = 0; i < parts.length; i++) {
                        if (parts[i] > startVersionParts[i]) {
                            return true;
                        } else if (parts[i] < startVersionParts[i]) {
                            return false;
                        }
                    }
                    return false;
                })
                .sorted(Comparator.comparing(Version::parse))
                .collect(Collectors.toList());

        // Produces, for example, script/2.1.1/ and script/2.2.0/, the prefixes loadScriptResources
        // expects.
        return versionsToExecute.stream()
                .map(v -> "script/" + v + "/")
                .collect(Collectors.toList());
    }

    private boolean isValidConfig() {
        ApplicationConfiguration config = getConfiguration();
        if (StringUtils.isEmpty(config.getStartVersion())) {
            log.error("'Start Version' is mandatory parameter for patching.");
            return false;
        }

        // A non-numeric part such as in '2.x.0' makes parseInt throw, and the catch turns that
        // into a false result.
        try {
            Integer[] versionParts = getVersionParts(config.getStartVersion());
            if (versionParts.length != 3) {
                log.error("Invalid 'Start Version' format. Format: d.d.d. Example: 2.1.1. StartVersion: " + config.getStartVersion());
                return false;
            }

            Integer[] minVersionParts = getVersionParts(MINIMAL_SUPPORTED_VERSION);
            // Compares part by part against 2.1.0: '2.0.9' fails on the minor part and '1.9.9' on
            // the major part, while '2.1.0' and '3.0.0' pass.
            if (versionParts[0] < minVersionParts[0]
                    || (versionParts[0].equals(minVersionParts[0]) && versionParts[1] < minVersionParts[1])
                    || (versionParts[0].equals(minVersionParts[0]) && versionParts[1].equals(minVersionParts[1]) && versionParts[2] < minVersionParts[2])
            ) {
                log.error("Patch can be done only for Datamart since " + MINIMAL_SUPPORTED_VERSION + ". StartVersion: " + config.getStartVersion());
                return false;
            }
        } catch (Exception ex) {
            log.error("'Start Version' cannot be processed. StartVersion:" + config.getStartVersion());
            return false;
        }

        return true;
    }

    private static Integer[] getVersionParts(final String startVersion) {
        // Example: '2.1.0' gives [2, 1, 0]; an empty part, as in '2..1', cannot be parsed and
        // throws.
        return Arrays.stream(startVersion.split("\\.")).sequential()
                .map(Integer::parseInt)
                .toArray(Integer[]::new);
    }
}
