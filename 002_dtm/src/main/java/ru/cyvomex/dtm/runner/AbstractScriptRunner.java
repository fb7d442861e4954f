/*
 * Shared engine of the database-changing runners. A subclass names the classpath folders; start
 * loads every .sql file in them as a FileScript, orders the files within each folder by their
 * number, then runs each statement on the connection for that script's database. Folders run in
 * the order the subclass returns them. getAllSupportedVersions discovers the versioned folders
 * under script/ for the subclasses that need them.
 */
package ru.cyvomex.dtm.runner;

import java.io.IOException;
import java.lang.module.ModuleDescriptor.Version;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.core.io.Resource;
import org.springframework.core.io.ResourceLoader;
import org.springframework.core.io.support.ResourcePatternUtils;

import ru.cyvomex.dtm.configuration.ApplicationConfiguration;
import ru.cyvomex.dtm.configuration.PatchDataSource;
import ru.cyvomex.dtm.model.DbType;
import ru.cyvomex.dtm.model.FileScript;

public abstract class AbstractScriptRunner implements ScriptRunner {

    private static final Logger log = LoggerFactory.getLogger(AbstractScriptRunner.class);

    /**
     * Only folder names made of three dot-separated numbers, such as 2.1.0, count as versions.
     */
    private static final Pattern SUPPORTED_FOLDER_NAMES_PATTERN = Pattern.compile("\\d+\\.\\d+\\.\\d+");
    /**
     * Captures the version folder directly below a 'script' directory; the character class accepts
     * a slash, a backslash or a pipe as the separator.
     */
    private static final String SCRIPT_PATH_TEMPLATE = "^.*[\\\\|/]script[\\\\|/](\\d+\\.\\d+\\.\\d+)[\\\\|/].*\\.sql";

    private final ResourceLoader resourceLoader;
    private final ApplicationConfiguration configuration;

    @Autowired
    protected AbstractScriptRunner(final ResourceLoader resourceLoader,
                                   final ApplicationConfiguration configuration) {
        this.resourceLoader = resourceLoader;
        this.configuration = configuration;
    }

    protected ApplicationConfiguration getConfiguration() {
        return configuration;
    }

    /**
     * Example: files in script/2.10.0/ and script/2.9.1/ yield [2.9.1, 2.10.0], because sorting
     * uses version order rather than string order; several files in one folder collapse to one
     * entry through distinct.
     */
    protected List<String> getAllSupportedVersions() {
        try {
            Resource[] resourceFiles = ResourcePatternUtils.getResourcePatternResolver(resourceLoader)
                    .getResources("classpath*:script/*/*.sql");

            return Arrays.stream(resourceFiles).sequential()
                    .map(this::getFolderName)
                    .filter(AbstractScriptRunner::isSupportedFolderName)
                    .distinct()
                    .sorted(Comparator.comparing(Version::parse))
                    .collect(Collectors.toList());
        } catch (IOException ex) {
            throw new RuntimeException("Cannot read resources.", ex);
        }
    }


    private String getFolderName(final Resource resource) {
        try {
            // If the pattern does not match, as for script/init/..., replaceAll returns the whole
            // path unchanged, and isSupportedFolderName then rejects it.
            return resource.getURL().getPath().replaceAll(SCRIPT_PATH_TEMPLATE, "$1");
        } catch (IOException ex) {
            log.error("Error happen during folder name extraction.", ex);
            throw new RuntimeException("Error happen during folder name extraction.", ex);
        }
    }

    private static boolean isSupportedFolderName(final String folderName) {
        return folderName != null && SUPPORTED_FOLDER_NAMES_PATTERN.matcher(folderName).matches();
    }

    @Override
    public void start() throws IOException, SQLException {
        // All scripts are loaded and their names parsed before any connection is opened, so a
        // badly named file stops the run without touching either database.
        List<FileScript> fileScripts = loadScriptResources(getFoldersWithScriptsForExecution());
        PatchDataSource pgConfig = configuration.getDatasourcePg();
        PatchDataSource prostoreConfig = configuration.getDatasourceProstore();
        // Both connections are opened on every run, whichever databases the scripts target;
        // try-with-resources closes them when the loop ends or fails.
        try (
                Connection prostoreConnection = DriverManager.getConnection(
                        prostoreConfig.getUrl(),
                        prostoreConfig.getUsername(),
                        prostoreConfig.getPassword()
                );
                Connection pgConnection = DriverManager.getConnection(
                        pgConfig.getUrl(),
                        pgConfig.getUsername(),
                        pgConfig.getPassword()
                )
        ) {
            // The map holds an entry for each DbType value, so connectors.get always finds a
            // connection for a parsed script.
            Map<DbType, Connection> connectors = Map.of(DbType.PROSTORE, prostoreConnection, DbType.POSTGRESQL, pgConnection);
            // The first failing statement ends the loop; the exception is logged and rethrown, and
            // later scripts are not run.
            for (FileScript fileScript : fileScripts) {
                log.info("Run fileScripts from: " + fileScript.getFilePath());
                executeScript(connectors, fileScript);
                log.info("Scripts successfully executed");
            }
        } catch (SQLException ex) {
            log.info("Error occurred " + ex.getMessage());
            throw ex;
        }
    }

    private List<FileScript> loadScriptResources(final List<String> folders) {
        List<FileScript> resources = new ArrayList<>();
        try {
            for (String folder : folders) {
                Resource[] resourceFiles = ResourcePatternUtils.getResourcePatternResolver(resourceLoader)
                        .getResources("classpath*:" + folder + "*.sql");
                List<FileScript> fileScripts = Arrays.stream(resourceFiles).sequential()
                        .map(FileScript::new)
                        .collect(Collectors.toList());
                // Sorting happens only within each folder, so all scripts of one folder run before
                // those of the next folder.
                resources.addAll(orderFileScripts(fileScripts));
            }
            return resources;
        } catch (IOException ex) {
            log.info("Cannot load file from resource: " + ex.getMessage());
            throw new RuntimeException("Cannot load file from resource.", ex);
        }
    }

    /**
     * Returns folder prefixes ending in '/', in execution order.
     */
    abstract List<String> getFoldersWithScriptsForExecution();

    private void executeScript(final Map<DbType, Connection> connectors, final FileScript fileScript) throws IOException, SQLException {
        Map<String, String> placeholderValues = createPlaceholderValues();
        String script = fileScript.getScriptContent(placeholderValues);
        DbType dbType = fileScript.getDbType();
        Connection connector = connectors.get(dbType);
        try (Statement statement = connector.createStatement()) {
            // Splits on every ';' and drops blank pieces, so 'CREATE ...; INSERT ...;' gives two
            // statements and a trailing semicolon adds nothing.
            List<String> sqlScripts = Arrays.stream(script.split(";")).sequential()
                    .map(String::trim)
                    .filter(StringUtils::isNotBlank)
                    .collect(Collectors.toList());

            for (String sql : sqlScripts) {
                log.info("DB: " + dbType + ". executing sql: " + sql);
                statement.executeUpdate(sql);
            }
        }
    }

    private List<FileScript> orderFileScripts(final List<FileScript> scripts) {
        return scripts.stream()
                .sorted(Comparator.comparingInt(FileScript::getOrder))
                .collect(Collectors.toList());
    }

    private Map<String, String> createPlaceholderValues() {
        // Map.of rejects null values, so dbName must be configured whenever a script is executed.
        return Map.of("dbName", configuration.getDbName());
    }
}
