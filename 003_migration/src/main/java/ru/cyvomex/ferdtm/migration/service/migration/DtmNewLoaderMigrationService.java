/*
 * Walks the configured entity names in order and, for each, copies its latest Datamart history
 * record under every new-loader name mapped to it that has no history yet. The one fetched record
 * object is changed and inserted again for each target name, so values set for one target carry
 * over until overwritten for the next. An entity with no history record is logged and skipped, and
 * so is any target that already has one.
 */
package ru.cyvomex.ferdtm.migration.service.migration;

import java.util.Collections;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;

import ru.cyvomex.ferdtm.migration.config.ApplicationConfiguration;
import ru.cyvomex.ferdtm.migration.config.EntityMappingConfiguration;
import ru.cyvomex.ferdtm.migration.model.DtmReplicatorHistoryEntity;
import ru.cyvomex.ferdtm.migration.model.ModeType;
import ru.cyvomex.ferdtm.migration.repository.EcpCommonRepository;
import ru.cyvomex.ferdtm.migration.service.DtmReplicationHistoryService;

/**
 * Сервис, который для указанных в {@link ru.cyvomex.ferdtm.migration.config.ApplicationConfiguration#getMigrate()}
 * сущностей создаёт в Datamart записи истории новых загрузчиков на основе последней записи истории сущности.
 */
@Service
public class DtmNewLoaderMigrationService implements MigrationService {

    private static final Logger log = LoggerFactory.getLogger(DtmNewLoaderMigrationService.class);

    /**
     * Collaborators set once through the constructor; the repository is used only to read the
     * current date for the copied records.
     */
    private final DtmReplicationHistoryService dtmReplicationHistoryService;
    private final ApplicationConfiguration configuration;
    private final EntityMappingConfiguration entityMappingConfiguration;
    private final EcpCommonRepository commonRepository;

    @Override
    public void migrate() {
        log.info("Entities: " + configuration.getMigrate());
        // Entities are handled one by one, so a failure on one entity stops the ones after it.
        for (String name : configuration.getMigrate()) {
            migrateHistoryForNewLoaders(name);
        }
    }

    private void migrateHistoryForNewLoaders(final String entityName) {
        // The entity name is turned into the full history name before lookup, and the same turn is
        // applied to every target name below.
        String oldHistoryFullName = dtmReplicationHistoryService.createHistoryFullName(entityName);
        DtmReplicatorHistoryEntity oldHistory = dtmReplicationHistoryService.getLastRecord(oldHistoryFullName);

        if (oldHistory == null) {
            log.warn("No history record for '{}', full name: '{}'. Skip history migration for the entity.", entityName, oldHistoryFullName);
            return;
        }

        // Looks up the new-loader history names for the entity in the mapping configuration.
        List<String> newLoaderHistoryNames = entityMappingConfiguration.mapping().get(entityName);

        for (String newLoaderHistoryName : newLoaderHistoryNames) {
            String fullNewLoaderHistoryName = dtmReplicationHistoryService.createHistoryFullName(newLoaderHistoryName);
            // Checking for an existing record first means a rerun creates only the records still
            // missing instead of duplicates.
            DtmReplicatorHistoryEntity existingNewHistory = dtmReplicationHistoryService.getLastRecord(fullNewLoaderHistoryName);
            if (existingNewHistory != null) {
                log.warn("'{}' history already exists in the Datamart. Skip history record creation.", existingNewHistory.getName());
                continue;
            }

            // Runs before every insert because the same object is reused for each target name.
            oldHistory.generateId();
            // The insert date comes from the repository's current date, not from the local clock.
            oldHistory.setInsertDate(commonRepository.getCurrentDate());
            oldHistory.setName(fullNewLoaderHistoryName);
            // Each copy is stored as finished with end id 0, whatever the source record held.
            oldHistory.setEndId(0L);
            oldHistory.setFinished(true);
            // Only a missing loading start date is replaced by the end date; a present one is kept
            // as copied.
            if (oldHistory.getLoadingStartDate() == null) {
                oldHistory.setLoadingStartDate(oldHistory.getEndDate());
            }
            // Inserted one record at a time through the batch insert method.
            dtmReplicationHistoryService.insertHistories(Collections.singletonList(oldHistory));
            log.info("'{}' history record has been created.", fullNewLoaderHistoryName);
        }
    }

    @Override
    public ModeType getType() {
        // Mode value that selects this service.
        return ModeType.MIGRATE_FOR_NEW_LOADERS;
    }

    public DtmNewLoaderMigrationService(final DtmReplicationHistoryService dtmReplicationHistoryService,
                                        final ApplicationConfiguration configuration,
                                        final EntityMappingConfiguration entityMappingConfiguration,
                                        final EcpCommonRepository commonRepository) {
        this.dtmReplicationHistoryService = dtmReplicationHistoryService;
        this.configuration = configuration;
        this.entityMappingConfiguration = entityMappingConfiguration;
        this.commonRepository = commonRepository;
    }

}
