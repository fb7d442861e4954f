/*
 * Checks, before a migration runs, that a mode is set and that the prerequisites of that mode
 * hold, throwing ConfigurationException with a message that names the property or step to fix. The
 * ECP-to-Datamart mode checks the history duration, the schema name, that the target history table
 * can be queried, and that the source has at least one record in the window. The new-loaders mode
 * checks the target table and that every requested entity has a mapping. Checks stop at the first
 * failure, except unknown entity names, which are collected and reported together.
 */
package ru.cyvomex.ferdtm.migration.service;

import java.time.Duration;

import lombok.AllArgsConstructor;
import org.apache.commons.lang3.StringUtils;
import org.springframework.stereotype.Service;

import ru.cyvomex.ferdtm.migration.config.ApplicationConfiguration;
import ru.cyvomex.ferdtm.migration.config.EntityMappingConfiguration;
import ru.cyvomex.ferdtm.migration.exception.ConfigurationException;
import ru.cyvomex.ferdtm.migration.model.ModeType;

@Service
@AllArgsConstructor
public class ConfigurationValidatorService {

    private final ApplicationConfiguration applicationConfiguration;
    private final EntityMappingConfiguration entityMappingConfiguration;
    private final EcpReplicatorHistoryService ecpReplicatorHistoryService;
    private final DtmReplicationHistoryService dtmReplicationHistoryService;

    public void validate() {
        // UNSPECIFIED is rejected with guidance; the default branch fires only for a mode constant
        // not listed here.
        switch (applicationConfiguration.getMode()) {
            case UNSPECIFIED ->
                    throw new ConfigurationException("Please specify mode for migration: MIGRATE_FROM_ECP_TO_DATAMART" +
                            " or MIGRATE_FOR_NEW_LOADERS in application.yaml using 'app.mode' property.");
            case MIGRATE_FROM_ECP_TO_DATAMART -> validationMigrationFromEcpToDatamart();
            case MIGRATE_FOR_NEW_LOADERS -> validationMigrationForNewLoaders();
            default -> throw new IllegalStateException("Unexpected value: " + applicationConfiguration.getMode());
        }

    }

    private void validationMigrationFromEcpToDatamart() {

        Duration migrationHistoryDuration = applicationConfiguration.getHistoryDuration();
        // A null duration passes this check and later gives a null start date for reading. toHours
        // truncates, so 59 minutes gives 0 and is rejected, while 90 minutes gives 1 and passes.
        if (migrationHistoryDuration != null && migrationHistoryDuration.toHours() < 1) {
            String errorMessage = "History period to migrate cannot be less than 1 hour. Please update" +
                    " 'app.history-duration' property property in application.yaml file.";
            throw new ConfigurationException(errorMessage);
        }

        if (StringUtils.isBlank(applicationConfiguration.getHistorySchemaName())) {
            String errorMessage = "History schema name is empty. " +
                    "Please update 'app.history-schema-name' property property in application.yaml file.";
            throw new ConfigurationException(errorMessage);
        }

        // Probes the table through a lookup that fails when it cannot be queried, so a missing
        // table is reported before the source is read.
        if (!dtmReplicationHistoryService.isHistoryTableExists()) {
            String errorMessage = "History table doesn't exist in Datamart. Please create table using" +
                    " 'Patcher' application.\n";
            throw new ConfigurationException(errorMessage);
        }

        // Fails when the source returns no record from the start of the window, so a run with
        // nothing to copy never begins.
        if (!ecpReplicatorHistoryService.isHistoryAvailable()) {
            String errorMessage = "Nothing to read from ECP for migration to Datamart. Duration: %s"
                    .formatted(applicationConfiguration.getHistoryDuration());
            throw new ConfigurationException(errorMessage);
        }
    }

    private void validationMigrationForNewLoaders() {
        if (!dtmReplicationHistoryService.isHistoryTableExists()) {
            String errorMessage = "History table doesn't exist in Datamart." +
                    " Please create table using 'Patcher' application." +
                    "After that run migration tool with '%s' mode to copy history from ECP to Datamart.\n"
                            .formatted(ModeType.MIGRATE_FROM_ECP_TO_DATAMART);
            throw new ConfigurationException(errorMessage);
        }

        if (applicationConfiguration.getMigrate().isEmpty()) {
            throw new ConfigurationException("Please specify entities for migration in application.yaml" +
                    " using 'app.migrate' property.");
        }

        // Unknown names are collected so that one exception lists all of them. For example,
        // migrate = [a, b] with only a mapped gives "'b' Entity is not described for migration.
        // Please review 'app.migrate' configuration in application.yaml file."
        StringBuilder migrationEntitiesError = new StringBuilder();
        for (String entityToMigrate : applicationConfiguration.getMigrate()) {
            if (!entityMappingConfiguration.mapping().containsKey(entityToMigrate)) {
                migrationEntitiesError.append("'%s' Entity is not described for migration. "
                        .formatted(entityToMigrate));
            }
        }
        if (!migrationEntitiesError.isEmpty()) {
            String message = migrationEntitiesError + "Please review 'app.migrate' configuration in application.yaml file.";
            throw new ConfigurationException(message);
        }
    }
}
