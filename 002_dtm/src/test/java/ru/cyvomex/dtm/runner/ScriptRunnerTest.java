/*
 * Runs the script runners end to end: SQL goes through the prostore JDBC URL, while results are
 * checked over a plain PostgreSQL connection. The ApplicationConfiguration bean is shared by the
 * Spring context, so run sets both run type and start version before asking ScriptRunnerFactory
 * for a runner. dropDatamart removes schema patcher_test before every test. Results are read from
 * pg_indexes or from captured console output, and some tests subclass a runner to fix its versions
 * or folders.
 */
package ru.cyvomex.dtm.runner;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.system.CapturedOutput;
import org.springframework.boot.test.system.OutputCaptureExtension;
import org.springframework.core.io.ClassPathResource;
import org.springframework.core.io.ResourceLoader;

import ru.cyvomex.dtm.configuration.ApplicationConfiguration;
import ru.cyvomex.dtm.model.FileScript;
import ru.cyvomex.dtm.model.RunType;

/**
 * Runs against the local PostgreSQL database datamart_test, through the Prostore stand-in (see
 * README).
 */
@SpringBootTest(properties = {
        "app.db-name=patcher_test",
        "app.datasource-prostore.url=jdbc:prostore://localhost:5432/datamart_test",
        "app.datasource-pg.url=jdbc:postgresql://localhost:5432/datamart_test"
})
@ExtendWith(OutputCaptureExtension.class)
class ScriptRunnerTest {

    @Autowired
    private ScriptRunnerFactory scriptRunnerFactory;
    @Autowired
    private ApplicationConfiguration configuration;
    @Autowired
    private ResourceLoader resourceLoader;

    @BeforeEach
    void dropDatamart() throws SQLException {
        execute("DROP SCHEMA IF EXISTS patcher_test CASCADE");
    }

    // createScriptRunner is called only after both settings change, so the runner it returns
    // reflects them.
    private void run(final RunType runType, final String startVersion) throws Exception {
        configuration.setRunType(runType);
        configuration.setStartVersion(startVersion);
        scriptRunnerFactory.createScriptRunner().start();
    }

    // Bypasses the prostore driver, so the checks see PostgreSQL as it is.
    private Connection pg() throws SQLException {
        return DriverManager.getConnection(configuration.getDatasourcePg().getUrl(), "cyvomex", "cyvomex");
    }

    private void execute(final String sql) throws SQLException {
        try (Connection connection = pg(); Statement statement = connection.createStatement()) {
            statement.execute(sql);
        }
    }

    // Empty while the history table does not exist yet.
    private List<String> historyIndexes() throws SQLException {
        List<String> indexes = new ArrayList<>();
        try (Connection connection = pg(); Statement statement = connection.createStatement();
             ResultSet rs = statement.executeQuery("SELECT indexname FROM pg_indexes WHERE schemaname = 'patcher_test'"
                     + " AND tablename = 'replicator_history'")) {
            while (rs.next()) {
                indexes.add(rs.getString(1));
            }
        }
        return indexes;
    }

    @Test
    void initialCreatesHistoryTableWithIndexes() throws Exception {
        run(RunType.INITIAL, null);

        assertThat(historyIndexes()).containsExactlyInAnyOrder("replicator_history_pkey", "replicator_history_name_idx",
                "replicator_history_end_date_idx", "replicator_history_name_end_date_idx");
    }

    @Test
    void patchRunsOnlyNewerVersions(CapturedOutput output) throws Exception {
        execute("CREATE SCHEMA patcher_test");

        // Patching from 2.2.0 runs only versions above it, so the 2.2.0 folder that creates the
        // history table is skipped and no index appears.
        run(RunType.PATCH, "2.2.0");
        assertThat(historyIndexes()).isEmpty();

        // From 2.1.0 the 2.2.0 folder runs, giving the same four indexes as an INITIAL run.
        run(RunType.PATCH, "2.1.0");
        assertThat(output).contains("script/2.2.0/");
        assertThat(historyIndexes()).hasSize(4);
    }

    @Test
    void patchRunsVersionsInNumberOrder() {
        configuration.setStartVersion("2.1.0");
        PatchScriptRunner runner = new PatchScriptRunner(configuration, resourceLoader) {
            @Override
            protected List<String> getAllSupportedVersions() {
                return List.of("2.10.0", "2.2.0", "2.9.1");
            }
        };

        // Numeric order gives 2.2.0 < 2.9.1 < 2.10.0, where string order would put 2.10.0 first;
        // all three are above 2.1.0, so none is dropped.
        assertThat(runner.getFoldersWithScriptsForExecution()).containsExactly("script/2.2.0/", "script/2.9.1/", "script/2.10.0/");
    }

    @Test
    void supportedVersionsListsScriptFolders(CapturedOutput output) throws Exception {
        run(RunType.SUPPORTED_VERSIONS, null);

        assertThat(output).contains("Supported versions to start update from:").containsPattern("  2\\.2\\.0\\s");
    }

    @Test
    void invalidStartVersionStopsWithReasonAndRunsNothing(CapturedOutput output) {
        // One case per check in turn: empty, only two parts, a part that is not a number, and a
        // version below 2.1.0.
        String[][] cases = {
                {"", "'Start Version' is mandatory parameter for patching."},
                {"2.1", "Invalid 'Start Version' format."},
                {"2.x.0", "'Start Version' cannot be processed."},
                {"2.0.9", "Patch can be done only for Datamart since 2.1.0."}
        };
        for (String[] c : cases) {
            // Every failure ends with the same exception message; the reason appears only in the
            // output.
            assertThatThrownBy(() -> run(RunType.PATCH, c[0])).hasMessage("Datamart wasn't updated because of errors.");
            assertThat(output).contains(c[1]);
        }
        assertThat(output).doesNotContain("executing sql");
    }

    @Test
    void scriptsRunInNumberOrder(CapturedOutput output) throws Exception {
        // Runs only the order-test/ folder, whose log should name order_1, order_2 and order_10.
        new InitialDbCreationScriptRunner(configuration, resourceLoader) {
            @Override
            protected List<String> getFoldersWithScriptsForExecution() {
                return List.of("order-test/");
            }
        }.start();

        String log = output.getOut();
        // The closing quote keeps order_1 from matching inside order_10. Numeric order puts 10
        // last, where string order would put it between 1 and 2.
        assertThat(log.indexOf("order_1'")).isLessThan(log.indexOf("order_2'"));
        assertThat(log.indexOf("order_2'")).isLessThan(log.indexOf("order_10'"));
    }

    @Test
    void scriptNameOutOfPatternOrWithUnknownDatabaseIsRefused() {
        // The first name lacks the numbered form; the second has it but names a database the model
        // does not know.
        assertThatThrownBy(() -> new FileScript(new ClassPathResource("script/create-table.sql")))
                .hasMessageContaining("Unsupported file format");
        assertThatThrownBy(() -> new FileScript(new ClassPathResource("script/1-oracle-create-table.sql")))
                .hasMessage("oracle not supported database name.");
    }
}
