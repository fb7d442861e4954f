/*
 * Runs MigrationManager end to end, from an ECP PostgreSQL database to a Datamart reached through
 * the prostore JDBC URL. prepare empties the ECP history, rebuilds the Datamart history table in
 * schema migration_test and resets the shared configuration bean. Tests then add rows with ecpRow
 * and dtmRow, call migrate with a mode, and read the Datamart table back. The properties set the
 * history name prefix RH., a read batch of 2, and entity Person mapped to PersonNew and PersonOld.
 */
package ru.cyvomex.ferdtm.migration;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

import java.util.List;

import javax.sql.DataSource;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.jdbc.core.JdbcTemplate;

import ru.cyvomex.ferdtm.migration.config.ApplicationConfiguration;
import ru.cyvomex.ferdtm.migration.exception.ConfigurationException;
import ru.cyvomex.ferdtm.migration.exception.MigrationException;
import ru.cyvomex.ferdtm.migration.model.ModeType;
import ru.cyvomex.ferdtm.migration.service.MigrationManager;

/**
 * Runs against the ECP stand-in in the local PostgreSQL database ecp_test and a Datamart in
 * datamart_test through the Prostore stand-in (see README).
 */
@SpringBootTest(properties = {
        "spring.datasource.ecp.jdbc-url=jdbc:postgresql://localhost:5432/ecp_test",
        "spring.datasource.dtm.jdbc-url=jdbc:prostore://localhost:5432/datamart_test",
        "app.replication-history-prefix=RH.",
        "app.read-batch-size=2",
        "app.entities.mapping.Person=PersonNew,PersonOld"
})
class MigrationApplicationTest {

    private static final String HISTORY = "migration_test.replicator_history";

    @Autowired
    private MigrationManager migrationManager;
    @Autowired
    private ApplicationConfiguration configuration;
    @Autowired
    @Qualifier("ecpDataSource")
    private DataSource ecpDataSource;
    @Autowired
    @Qualifier("dtmDataSource")
    private DataSource dtmDataSource;

    private JdbcTemplate ecp;
    private JdbcTemplate dtm;

    @BeforeEach
    void prepare() {
        ecp = new JdbcTemplate(ecpDataSource);
        dtm = new JdbcTemplate(dtmDataSource);
        ecp.update("DELETE FROM dbo.replicator_history");
        dtm.execute("DROP SCHEMA IF EXISTS migration_test CASCADE");
        // The Datamart as the Patcher's INITIAL run makes it
        dtm.execute("CREATE DATABASE migration_test");
        // The columns match DtmReplicatorHistoryEntity. The prostore Driver strips DISTRIBUTED BY
        // and turns CREATE DATABASE above into CREATE SCHEMA before PostgreSQL sees them.
        dtm.execute("CREATE TABLE " + HISTORY + " (id BIGINT NOT NULL, name VARCHAR, begin_date TIMESTAMP,"
                + " end_date TIMESTAMP, batch_loading_start_date TIMESTAMP, batch_loading_end_date TIMESTAMP,"
                + " insert_date TIMESTAMP, begin_id BIGINT, end_id BIGINT, is_finished BOOLEAN,"
                + " loading_start_date TIMESTAMP, PRIMARY KEY (id)) DISTRIBUTED BY (id)");

        // Reset before every test, because configurationErrorsStopTheRunNamingTheProperty changes
        // all three on the shared bean.
        configuration.setHistoryDuration("");
        configuration.setHistorySchemaName("migration_test");
        configuration.setMigrate(List.of("Person"));
    }

    // begin_date is one hour before insertDate, end_date equals it, begin_id repeats id, and endId
    // may be null.
    private void ecpRow(final long id, final String name, final String insertDate, final Long endId) {
        ecp.update("INSERT INTO dbo.replicator_history (id, name, begin_date, end_date, insert_date, begin_id, end_id, is_finished)"
                + " VALUES (?, ?, ?::timestamp - interval '1 hour', ?::timestamp, ?::timestamp, ?, ?, false)",
                id, name, insertDate, insertDate, insertDate, id, endId);
    }

    // end_id is fixed at 7; the columns not listed stay null.
    private void dtmRow(final long id, final String name, final String insertDate) {
        dtm.update("INSERT INTO " + HISTORY + " (id, name, end_date, insert_date, end_id, is_finished)"
                + " VALUES (?, ?, ?::timestamp, ?::timestamp, 7, false)", id, name, insertDate, insertDate);
    }

    private void migrate(final ModeType mode) {
        configuration.setMode(mode);
        migrationManager.migrate();
    }

    // Rows come back as name:is_finished in insert order, with equal dates sorted by name.
    private List<String> dtmHistory() {
        return dtm.queryForList("SELECT name || ':' || is_finished FROM " + HISTORY + " ORDER BY insert_date, name", String.class);
    }

    @Test
    void migratesFromEcpInBatchesAndResumesWithoutCopyingTwice() {
        // Row 4 lacks the RH. prefix, row 5 has a null end_id, and row 1 carries microseconds.
        ecpRow(1, "RH.Full_load.Person", "2026-01-01 10:00:00.123456", 0L);
        ecpRow(2, "RH.Person.PARTIAL_FULL", "2026-01-02 10:00", 5L);
        ecpRow(3, "RH.Attachment.PARTIAL_FULL", "2026-01-03 10:00", 0L);
        ecpRow(4, "Other.Full_load", "2026-01-04 10:00", 0L);
        ecpRow(5, "RH.Full_load.Doc", "2026-01-05 10:00", null);

        migrate(ModeType.MIGRATE_FROM_ECP_TO_DATAMART);

        // Other.Full_load is left out and PARTIAL_FULL loses its _FULL suffix; is_finished pairs
        // true with ECP end_id 0 and false with 5 or null.
        assertThat(dtmHistory()).containsExactly("RH.Full_load.Person:true", "RH.Person.PARTIAL:false",
                "RH.Attachment.PARTIAL:true", "RH.Full_load.Doc:false");
        // All four migrated rows have loading_start_date and batch_loading_end_date copied from
        // begin_date.
        assertThat(dtm.queryForObject("SELECT COUNT(*) FROM " + HISTORY + " WHERE loading_start_date = begin_date"
                + " AND batch_loading_end_date = begin_date AND id > 5", Integer.class)).isEqualTo(4);

        // The second run resumes after the last migrated record and adds only row 6, where copying
        // everything again would give nine rows.
        ecpRow(6, "RH.Full_load.Person", "2026-01-06 10:00", 0L);
        migrate(ModeType.MIGRATE_FROM_ECP_TO_DATAMART);

        assertThat(dtmHistory()).hasSize(5).endsWith("RH.Full_load.Person:true");
    }

    @Test
    void resumeStopsWhenEcpHasNoMatchingRecord() {
        ecpRow(1, "RH.Full_load.Person", "2026-01-01 10:00", 0L);
        // The Datamart's latest record has no matching ECP row to resume from, so the run stops.
        dtmRow(100, "RH.Full_load.Person", "2026-02-01 10:00");

        assertThatThrownBy(() -> migrate(ModeType.MIGRATE_FROM_ECP_TO_DATAMART))
                .isInstanceOf(MigrationException.class)
                .hasMessageContaining("similar record in the ECP wasn't found");
    }

    @Test
    void migratesForNewLoadersSkippingLoadersWithHistory() {
        ecpRow(1, "RH.Full_load.Person", "2026-01-01 10:00", 0L);
        // RH.PersonOld already has history and RH.Person is not a mapping target, so only
        // PersonNew should be migrated.
        dtmRow(100, "RH.Person", "2026-01-01 10:00");
        dtmRow(101, "RH.PersonOld", "2026-01-02 10:00");

        migrate(ModeType.MIGRATE_FOR_NEW_LOADERS);

        // Rows 100 and 101 are excluded, leaving the added row: finished, end_id 0, and
        // loading_start_date equal to end_date.
        assertThat(dtm.queryForList("SELECT name || ':' || is_finished || ':' || end_id || ':' || (loading_start_date = end_date)"
                + " FROM " + HISTORY + " WHERE id NOT IN (100, 101)", String.class))
                .containsExactly("RH.PersonNew:true:0:true");
        // The only PersonOld row is the one inserted above, so that loader was skipped.
        assertThat(dtmHistory()).filteredOn(h -> h.startsWith("RH.PersonOld")).hasSize(1);
    }

    @Test
    void configurationErrorsStopTheRunNamingTheProperty() {
        ecpRow(1, "RH.Full_load.Person", "2026-01-01 10:00", 0L);

        assertThatThrownBy(() -> migrate(ModeType.UNSPECIFIED))
                .isInstanceOf(ConfigurationException.class).hasMessageContaining("'app.mode'");

        // 59 minutes is rejected as a duration; P1D below passes that check but leaves nothing to
        // read from ECP for this row.
        configuration.setHistoryDuration("PT59M");
        assertThatThrownBy(() -> migrate(ModeType.MIGRATE_FROM_ECP_TO_DATAMART)).hasMessageContaining("'app.history-duration'");

        configuration.setHistoryDuration("P1D");
        assertThatThrownBy(() -> migrate(ModeType.MIGRATE_FROM_ECP_TO_DATAMART)).hasMessageContaining("Nothing to read from ECP");

        configuration.setHistorySchemaName(" ");
        assertThatThrownBy(() -> migrate(ModeType.MIGRATE_FROM_ECP_TO_DATAMART)).hasMessageContaining("'app.history-schema-name'");

        // Both modes check that the history table exists.
        configuration.setHistorySchemaName("no_such_schema");
        assertThatThrownBy(() -> migrate(ModeType.MIGRATE_FROM_ECP_TO_DATAMART)).hasMessageContaining("History table doesn't exist");
        assertThatThrownBy(() -> migrate(ModeType.MIGRATE_FOR_NEW_LOADERS)).hasMessageContaining("History table doesn't exist");

        configuration.setHistorySchemaName("migration_test");
        // An empty migrate list is checked in MIGRATE_FOR_NEW_LOADERS.
        configuration.setMigrate(List.of());
        assertThatThrownBy(() -> migrate(ModeType.MIGRATE_FOR_NEW_LOADERS)).hasMessageContaining("'app.migrate'");

        // Person has a mapping in the properties; Doc has none.
        configuration.setMigrate(List.of("Person", "Doc"));
        assertThatThrownBy(() -> migrate(ModeType.MIGRATE_FOR_NEW_LOADERS))
                .isInstanceOf(ConfigurationException.class).hasMessageStartingWith("'Doc' Entity is not described for migration.");
    }
}
