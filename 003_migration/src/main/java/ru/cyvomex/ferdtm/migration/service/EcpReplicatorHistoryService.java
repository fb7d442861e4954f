/*
 * Reads replication history from the source database in batches for the migration. Reading starts
 * either after the last record already migrated, using its id and insert date, or, when nothing
 * has been migrated, at the database's current time minus the configured history duration.
 * getHistoryIterator returns an iterator that pages forward by passing the last id and insert date
 * of each batch into the next query.
 */
package ru.cyvomex.ferdtm.migration.service;

import java.time.LocalDateTime;
import java.util.Iterator;
import java.util.List;
import java.util.NoSuchElementException;

import lombok.AllArgsConstructor;
import org.springframework.lang.Nullable;
import org.springframework.stereotype.Service;

import ru.cyvomex.ferdtm.migration.config.ApplicationConfiguration;
import ru.cyvomex.ferdtm.migration.model.EcpReplicatorHistoryEntity;
import ru.cyvomex.ferdtm.migration.repository.EcpCommonRepository;
import ru.cyvomex.ferdtm.migration.repository.EcpReplicatorHistoryRepository;

@Service
@AllArgsConstructor
public class EcpReplicatorHistoryService {

    private final ApplicationConfiguration applicationConfiguration;
    private final EcpReplicatorHistoryRepository ecpReplicatorHistoryRepository;
    private final EcpCommonRepository ecpCommonRepository;

    public boolean isHistoryAvailable() {
        LocalDateTime initialDate = getInitialMigrationDate();
        // Asks for at most one record from the start of the window; one result means there is data
        // to migrate.
        return ecpReplicatorHistoryRepository
                .getHistories(applicationConfiguration.getReplicationHistoryPrefix(), initialDate, null, 1)
                .size() == 1;
    }

    @Nullable
    public EcpReplicatorHistoryEntity findSimilarHistory(final EcpReplicatorHistoryEntity history) {
        return ecpReplicatorHistoryRepository.findSimilarHistory(history);
    }

    private LocalDateTime getInitialMigrationDate() {
        // With no duration configured, the start date is null and is passed through to the query
        // as is.
        if (applicationConfiguration.getHistoryDuration() == null) {
            return null;
        } else {
            // The current time comes from the source database, not the local clock. For example, a
            // database time of 12:00 and a 24-hour duration give a start of 12:00 the day before.
            return ecpCommonRepository.getCurrentDate()
                    .minus(applicationConfiguration.getHistoryDuration());
        }
    }

    public Iterator<List<EcpReplicatorHistoryEntity>> getHistoryIterator(
            @Nullable EcpReplicatorHistoryEntity lastMigratedRecord
    ) {

        Long loadAfterId;
        LocalDateTime initialDate;
        // With no migrated record, the first query gets a null id and the window start date.
        if (lastMigratedRecord == null) {
            loadAfterId = null;
            initialDate = getInitialMigrationDate();
        } else {
            loadAfterId = lastMigratedRecord.getId();
            initialDate = lastMigratedRecord.getInsertDate();
        }

        return new Iterator<>() {

            private Long afterId = loadAfterId;
            private LocalDateTime afterDate = initialDate;
            private List<EcpReplicatorHistoryEntity> history;

            @Override
            public boolean hasNext() {
                // Each call runs a new query and replaces the cached batch, so calling hasNext
                // twice without next re-reads the same page; only next moves the cursor.
                history = ecpReplicatorHistoryRepository.getHistories(
                        applicationConfiguration.getReplicationHistoryPrefix(),
                        afterDate,
                        afterId,
                        applicationConfiguration.getReadBatchSize()
                );
                return !history.isEmpty();
            }

            @Override
            public List<EcpReplicatorHistoryEntity> next() {
                if (history == null) {
                    throw new IllegalStateException("Before calling 'next' please call 'hasNext'.");
                } else if (history.isEmpty()) {
                    throw new NoSuchElementException("No more history records");
                }

                // The cursor moves to the last element of the batch, which relies on the query
                // returning records in insert date and id order so pages neither skip nor repeat
                // records.
                EcpReplicatorHistoryEntity lastElement = history.get(history.size() - 1);
                afterId = lastElement.getId();
                afterDate = lastElement.getInsertDate();
                return history;
            }
        };
    }

}
