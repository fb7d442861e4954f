/*
 * Boots the Spring context, asks ScriptRunnerFactory for the runner that matches the configured
 * run type, and runs it. Any exception from start propagates out of main, so the success message
 * is logged only after every script has run.
 */
package ru.cyvomex.dtm;

import java.io.IOException;
import java.sql.SQLException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.boot.context.properties.EnableConfigurationProperties;
import org.springframework.context.ConfigurableApplicationContext;

import ru.cyvomex.dtm.configuration.ApplicationConfiguration;
import ru.cyvomex.dtm.runner.ScriptRunner;
import ru.cyvomex.dtm.runner.ScriptRunnerFactory;

@SpringBootApplication
@EnableConfigurationProperties(ApplicationConfiguration.class)
public class DtmPatchApplication {
    private static final Logger log = LoggerFactory.getLogger(DtmPatchApplication.class);

    public static void main(String[] args) throws IOException, SQLException {
        log.info("START PATCH");
        ConfigurableApplicationContext app = SpringApplication.run(DtmPatchApplication.class, args);

        ScriptRunnerFactory scriptRunnerFactory = app.getBean(ScriptRunnerFactory.class);
        // Returns null if no runner is registered for the configured run type.
        ScriptRunner scriptRunner = scriptRunnerFactory.createScriptRunner();
        scriptRunner.start();

        log.info("DATAMART PATCHED SUCCESSFULLY.....");
    }
}
