/*
 * Holds the settings bound from properties under the app prefix: the run mode, the start version
 * for patching, the value for the database name placeholder, and two sets of connection settings.
 */
package ru.cyvomex.dtm.configuration;

import lombok.Data;

import org.springframework.boot.context.properties.ConfigurationProperties;

import ru.cyvomex.dtm.model.RunType;

@Data
@ConfigurationProperties("app")
public class ApplicationConfiguration {

    private RunType runType;
    private String startVersion;
    private String dbName;
    private PatchDataSource datasourceProstore;
    private PatchDataSource datasourcePg;
}
