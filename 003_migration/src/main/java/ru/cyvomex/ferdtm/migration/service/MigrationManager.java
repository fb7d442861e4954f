/*
 * Runs one migration: it logs the configuration, validates it, then picks the injected
 * MigrationService whose type equals the configured mode and runs it.
 */
package ru.cyvomex.ferdtm.migration.service;

import java.util.List;
import java.util.Optional;

import lombok.AllArgsConstructor;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;

import ru.cyvomex.ferdtm.migration.config.ApplicationConfiguration;
import ru.cyvomex.ferdtm.migration.service.migration.MigrationService;

@Service
@AllArgsConstructor
public class MigrationManager {

    private static final Logger log = LoggerFactory.getLogger(MigrationManager.class);

    private final ApplicationConfiguration configuration;
    private final List<MigrationService> migrationServices;
    private final ConfigurationValidatorService validatorService;

    public void migrate() {
        log.info("Configuration: " + configuration);

        log.info("VALIDATE CONFIGURATION");
        // Validation throws on any problem, so no migration service starts with a bad
        // configuration.
        validatorService.validate();
        log.info("CONFIGURATION IS CORRECT");

        // If several services share a type, the first in the injected list wins. If none matches,
        // an IllegalStateException names the mode before any migration work is done.
        Optional<MigrationService> service = migrationServices.stream()
                .filter(s -> s.getType() == configuration.getMode())
                .findFirst();
        log.info("START MIGRATION: ");
        service.orElseThrow(
                () -> new IllegalStateException(configuration.getMode() + " mode is not supported")
        ).migrate();
        log.info("MIGRATION HAS FINISHED SUCCESSFULLY.....");
    }
}
