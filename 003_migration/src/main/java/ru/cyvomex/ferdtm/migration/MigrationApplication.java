/*
 * Boots the Spring context with the entity-mapping and application properties bound, then runs one
 * migration pass through MigrationManager. Any exception from that pass is logged here and not
 * rethrown.
 */
package ru.cyvomex.ferdtm.migration;

import lombok.extern.slf4j.Slf4j;
import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.boot.context.properties.EnableConfigurationProperties;
import org.springframework.context.ConfigurableApplicationContext;

import ru.cyvomex.ferdtm.migration.config.ApplicationConfiguration;
import ru.cyvomex.ferdtm.migration.config.EntityMappingConfiguration;
import ru.cyvomex.ferdtm.migration.service.MigrationManager;

@Slf4j
@SpringBootApplication
@EnableConfigurationProperties({EntityMappingConfiguration.class, ApplicationConfiguration.class})
public class MigrationApplication {

    public static void main(String[] args) {
        final ConfigurableApplicationContext app = SpringApplication.run(MigrationApplication.class, args);

        // The manager is fetched only after run returns, so both data sources, session factories
        // and mappers are already built when migrate starts.
        final MigrationManager migrationManager = app.getBean(MigrationManager.class);

        try {
            migrationManager.migrate();
        } catch (Exception ex) {
            log.error("Migration has finished with error:", ex);
        }
    }
}
