/*
 * Wraps the history-table mapper and supplies the schema and table names from configuration, so
 * callers pass only record data. It also probes whether the table can be queried and retries batch
 * inserts that fail with a Datamart SQL error, regenerating record ids before each retry.
 */
package ru.cyvomex.ferdtm.migration.service;

import java.util.List;

import lombok.AllArgsConstructor;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.jdbc.UncategorizedSQLException;
import org.springframework.stereotype.Service;

import ru.datamart.prostore.jdbc.exception.DtmSqlException;
import ru.cyvomex.ferdtm.migration.config.ApplicationConfiguration;
import ru.cyvomex.ferdtm.migration.model.DtmReplicatorHistoryEntity;
import ru.cyvomex.ferdtm.migration.repository.DtmReplicatorHistoryRepository;

@Service
@AllArgsConstructor
public class DtmReplicationHistoryService {

    private static final Logger log = LoggerFactory.getLogger(DtmReplicationHistoryService.class);
    private static final int RETRIES_MAX_COUNT = 3;

    private final DtmReplicatorHistoryRepository dtmReplicatorHistoryRepository;
    private final ApplicationConfiguration configuration;

    public boolean isHistoryTableExists() {
        try {
            // Any exception from a lookup with a placeholder name counts as a missing or
            // unreadable table; the lookup's result is ignored.
            getLastRecord("fake_name");
        } catch (Exception ex) {
            return false;
        }

        return true;
    }

    public DtmReplicatorHistoryEntity getLastRecord(final String name) {
        return dtmReplicatorHistoryRepository
                .getLastRecord(configuration.getHistorySchemaName(),
                        configuration.getHistoryTableName(), name);
    }

    public DtmReplicatorHistoryEntity getLastMigratedRecord() {
        return dtmReplicatorHistoryRepository
                .getLastMigratedRecord(configuration.getHistorySchemaName(),
                        configuration.getHistoryTableName());
    }

    public String createHistoryFullName(final String name) {
        // The prefix is prepended with no separator, e.g. prefix "repl_" and name "x" give
        // "repl_x".
        return configuration.getReplicationHistoryPrefix() + name;
    }

    public void insertHistories(final List<DtmReplicatorHistoryEntity> histories) {
        // At most RETRIES_MAX_COUNT (3) attempts are made. A failure on try 1 or 2 whose cause is
        // a DtmSqlException is retried; a failure on try 3, or with any other cause, is rethrown.
        int tryCount = 1;
        while (true) {
            try {
                dtmReplicatorHistoryRepository
                        .insertHistories(configuration.getHistorySchemaName(),
                                configuration.getHistoryTableName(), histories);
                break;
            } catch (UncategorizedSQLException ex) {
                log.error("Cannot insert history to Datamart. try: {}", tryCount, ex);
                if (ex.getCause() instanceof DtmSqlException
                        && tryCount < RETRIES_MAX_COUNT) {
                    // generateId is called on every entity of the caller's own list before the
                    // retry, so the next attempt sends the same records with whatever ids that
                    // sets.
                    histories.forEach(DtmReplicatorHistoryEntity::generateId);
                    tryCount++;
                } else {
                    throw ex;
                }
            }
        }
    }
}
