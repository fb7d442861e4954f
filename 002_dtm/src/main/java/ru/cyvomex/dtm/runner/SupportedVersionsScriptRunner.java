/*
 * Runner for the SUPPORTED_VERSIONS mode: logs the version folders found under script/ on the
 * classpath, in version order, and changes nothing.
 */
package ru.cyvomex.dtm.runner;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.core.io.ResourceLoader;
import org.springframework.stereotype.Service;

import ru.cyvomex.dtm.configuration.ApplicationConfiguration;
import ru.cyvomex.dtm.model.RunType;

@Service
public class SupportedVersionsScriptRunner extends AbstractScriptRunner {
    private static final Logger log = LoggerFactory.getLogger(SupportedVersionsScriptRunner.class);

    public SupportedVersionsScriptRunner(final ApplicationConfiguration configuration, final ResourceLoader resourceLoader) {
        super(resourceLoader, configuration);
    }

    @Override
    protected List<String> getFoldersWithScriptsForExecution() {
        // Returns an empty list because start is overridden and never reaches the base loading
        // code.
        return List.of();
    }

    @Override
    public RunType getRunType() {
        return RunType.SUPPORTED_VERSIONS;
    }

    @Override
    public void start()  {
        List<String> allSupportedVersions = getAllSupportedVersions();
        log.info("Supported versions to start update from: ");
        for (String version: allSupportedVersions) {
            log.info("  " + version);
        }
    }
}
