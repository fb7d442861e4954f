/*
 * Copies replicator history from the ECP database into Datamart, reading ECP records in batches
 * through an iterator. Each batch is mapped to Datamart entities, its fields are brought to
 * current conventions and it is inserted in chunks of 100. If Datamart already holds a migrated
 * record, that record is first checked for ECP-compatible time precision, then mapped back to an
 * ECP entity and matched to a similar ECP record, which becomes the iterator's start point. No
 * match stops the run with an exception rather than duplicating or skipping history.
 */
package ru.cyvomex.ferdtm.migration.service.migration;

import java.sql.SQLException;
import java.util.Iterator;
import java.util.List;

import javax.sql.DataSource;

import org.apache.commons.collections4.ListUtils;
import org.apache.ibatis.mapping.DatabaseIdProvider;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Service;

import ru.cyvomex.ferdtm.migration.config.DataSourceConfiguration;
import ru.cyvomex.ferdtm.migration.exception.MigrationException;
import ru.cyvomex.ferdtm.migration.model.DtmReplicatorHistoryEntity;
import ru.cyvomex.ferdtm.migration.model.EcpReplicatorHistoryEntity;
import ru.cyvomex.ferdtm.migration.model.ModeType;
import ru.cyvomex.ferdtm.migration.model.converter.DtmReplicatorHistoryEntityMapper;
import ru.cyvomex.ferdtm.migration.model.converter.EcpReplicatorHistoryEntityMapper;
import ru.cyvomex.ferdtm.migration.repository.DatabaseIdProviderImpl;
import ru.cyvomex.ferdtm.migration.service.DtmReplicationHistoryService;
import ru.cyvomex.ferdtm.migration.service.EcpReplicatorHistoryService;

@Service
public class EcpToDatamartMigrationService implements MigrationService {

    private static final Logger log = LoggerFactory.getLogger(EcpToDatamartMigrationService.class);
    /**
     * Name parts used when recomputing names and the finished flag.
     */
    public static final String ATTACHMENT_PARTIAL_HISTORY_SUFFIX = "Attachment.PARTIAL";
    public static final String PARTIAL_HISTORY_SUFFIX = "PARTIAL";
    public static final String PARTIAL_OLD_HISTORY_SUFFIX = "PARTIAL_FULL";
    public static final String FULL_LOAD_HISTORY_NAME_PART = "Full_load";
    /**
     * Largest number of records passed to one Datamart insert call.
     */
    public static final int INSERT_DATAMART_HISTORY_SIZE = 100;
    /**
     * Created here rather than injected; used only to tell the ECP database type.
     */
    private final DatabaseIdProvider databaseIdProvider = new DatabaseIdProviderImpl();

    private final EcpReplicatorHistoryService ecpReplicatorHistoryService;
    private final DtmReplicationHistoryService dtmReplicationHistoryService;
    private final DtmReplicatorHistoryEntityMapper dtmReplicatorHistoryEntityMapper;
    private final EcpReplicatorHistoryEntityMapper ecpReplicatorHistoryEntityMapper;
    @Qualifier(DataSourceConfiguration.ECP_DATA_SOURCE)
    private final DataSource ecpDataSource;

    @Override
    public void migrate() {
        // The reader starts either from the beginning or from the record matched to the last one
        // already migrated.
        Iterator<List<EcpReplicatorHistoryEntity>> historyIterator = createEcpHistoryReader();

        long count = 0;
        while (historyIterator.hasNext()) {
            List<DtmReplicatorHistoryEntity> histories = historyIterator.next().stream()
                    .map(dtmReplicatorHistoryEntityMapper::from)
                    .toList();
            // Runs on the mapped entities before insert, so the stored rows hold the recomputed
            // name, flag and dates.
            updateFieldsToActualValue(histories);
            // For example, a batch of 250 records is inserted as chunks of 100, 100 and 50.
            List<List<DtmReplicatorHistoryEntity>> partitionedHistory = ListUtils.partition(histories, INSERT_DATAMART_HISTORY_SIZE);

            for (List<DtmReplicatorHistoryEntity> historiesPart : partitionedHistory) {
                dtmReplicationHistoryService.insertHistories(historiesPart);
            }
            // Running total over all batches: batches of 500 and 230 log 500, then 730.
            count += histories.size();
            log.info("{} Histories inserted to Datamart.", count);
        }
    }

    private Iterator<List<EcpReplicatorHistoryEntity>> createEcpHistoryReader() {
        // A null result means Datamart has no migrated history and the whole ECP history is read.
        DtmReplicatorHistoryEntity lastMigratedRecord = dtmReplicationHistoryService.getLastMigratedRecord();

        Iterator<List<EcpReplicatorHistoryEntity>> historyIterator;
        if (lastMigratedRecord == null) {
            historyIterator = ecpReplicatorHistoryService.getHistoryIterator(null);
        } else {
            // Runs before matching, so a Datamart table holding records with finer time precision
            // is rejected up front.
            checkMssqlMilliseconds(lastMigratedRecord);
            EcpReplicatorHistoryEntity ecpHistory = ecpReplicatorHistoryEntityMapper.from(lastMigratedRecord);
            // The Datamart record is mapped back to the ECP model so that the ECP service can look
            // for its counterpart.
            EcpReplicatorHistoryEntity ecpLastMigratedRecord = ecpReplicatorHistoryService.findSimilarHistory(ecpHistory);

            if (ecpLastMigratedRecord == null) {
                String message = "Failed to continue history records migration. Reason: Found history record in the Datamart but similar record in the ECP wasn't found. Recommendation: Cleanup Datamart 'replicator_history' table.";
                throw new MigrationException(message);
            }
            log.info("Found previous migrated record. Continue migration. Start point: id={}, insert date = {}", ecpLastMigratedRecord.getId(), ecpLastMigratedRecord.getInsertDate());
            historyIterator = ecpReplicatorHistoryService.getHistoryIterator(ecpLastMigratedRecord);
        }
        return historyIterator;
    }

    /**
     * Sets calculated values for name, loading start date and finished flag:
     * - the old 'PARTIAL_FULL' suffix in the name is replaced with 'PARTIAL';
     * - a record is finished when end id is 0 and the name contains 'Full_load' or 'Attachment.PARTIAL';
     * - loading start date is the batch loading end date, which falls back to the begin date.
     */
    private void updateFieldsToActualValue(final List<DtmReplicatorHistoryEntity> histories) {
        histories.forEach(h -> {
            Long endId = h.getEndId();
            String processedName = processSuffix(h.getName());

            h.setName(processedName);

            // Example: "Attachment.PARTIAL_FULL" with end id 0 first becomes "Attachment.PARTIAL"
            // and is then finished; the same name with end id 5, or a null end id, is not
            // finished.
            boolean isFinished = endId != null && endId == 0 && (processedName.contains(FULL_LOAD_HISTORY_NAME_PART) || processedName.contains(ATTACHMENT_PARTIAL_HISTORY_SUFFIX));
            h.setFinished(isFinished);

            // The begin date fills in a missing batch loading end date, so the loading start date
            // set next is not null whenever the begin date is present.
            if (h.getBatchLoadingEndDate() == null) {
                h.setBatchLoadingEndDate(h.getBeginDate());
            }

            h.setLoadingStartDate(h.getBatchLoadingEndDate());
        });
    }

    /**
     * For a non-PostgreSQL ECP database checks that the insert date of the last migrated record
     * has no more than millisecond precision, otherwise the record can't have come from ECP.
     */
    private void checkMssqlMilliseconds(final DtmReplicatorHistoryEntity lastMigratedRecord) {
        try {
            // Any SQLException from detecting the database is wrapped in a MigrationException.
            String databaseId = databaseIdProvider.getDatabaseId(ecpDataSource);

            if (databaseId == null) {
                throw new MigrationException("Cannot recognize ECP Database");
            }

            // PostgreSQL ECP databases skip the precision check entirely.
            if (databaseId.equals(DatabaseIdProviderImpl.POSTGRES_DATABASE_ID)) {
                return;
            }
        } catch (SQLException ex) {
            throw new MigrationException("Cannot recognize ECP Database", ex);
        }

        // The nano value is printed as nine digits and then stripped of trailing zeros. For
        // example, 123000000 becomes "123" and passes. 123456000 becomes "123456" and 1000 becomes
        // "000001", which are longer than 3, so they fail.
        String millisecondsWithoutTrailingZeros = String.format("%09d", lastMigratedRecord.getInsertDate().getNano())
                .replaceAll("0+$", "");
        if (millisecondsWithoutTrailingZeros.length() > 3) {
            String message = "Failed to continue history records migration. Reason: Replicator history table in Datamart contains records not from ECP. Recommendation: Cleanup Datamart 'replicator_history' table and restart migration tool.";
            throw new MigrationException(message);
        }
    }

    /**
     * Replaces the old 'PARTIAL_FULL' suffix with 'PARTIAL'.
     */
    private String processSuffix(String name) {
        // Every occurrence is replaced, e.g. "Orders.PARTIAL_FULL" becomes "Orders.PARTIAL"; names
        // without the old suffix are returned unchanged.
        return name.contains(PARTIAL_OLD_HISTORY_SUFFIX) ? name.replace(PARTIAL_OLD_HISTORY_SUFFIX, PARTIAL_HISTORY_SUFFIX) : name;
    }

    @Override
    public ModeType getType() {
        // Mode value that selects this service.
        return ModeType.MIGRATE_FROM_ECP_TO_DATAMART;
    }

    /**
     * The qualifier on the parameter picks the ECP data source bean used for database type
     * detection.
     */
    public EcpToDatamartMigrationService(final EcpReplicatorHistoryService ecpReplicatorHistoryService, final DtmReplicationHistoryService dtmReplicationHistoryService, final DtmReplicatorHistoryEntityMapper dtmReplicatorHistoryEntityMapper, final EcpReplicatorHistoryEntityMapper ecpReplicatorHistoryEntityMapper, @Qualifier(DataSourceConfiguration.ECP_DATA_SOURCE) final DataSource ecpDataSource) {
        this.ecpReplicatorHistoryService = ecpReplicatorHistoryService;
        this.dtmReplicationHistoryService = dtmReplicationHistoryService;
        this.dtmReplicatorHistoryEntityMapper = dtmReplicatorHistoryEntityMapper;
        this.ecpReplicatorHistoryEntityMapper = ecpReplicatorHistoryEntityMapper;
        this.ecpDataSource = ecpDataSource;
    }

}
