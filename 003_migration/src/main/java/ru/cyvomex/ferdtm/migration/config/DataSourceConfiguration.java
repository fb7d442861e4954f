/*
 * Declares two separately named DataSource beans. Each is built empty by DataSourceBuilder, and
 * Spring then fills it from its own property prefix, so the ECP and DTM connections take their
 * settings from separate prefixes.
 */
package ru.cyvomex.ferdtm.migration.config;

import javax.sql.DataSource;

import org.springframework.boot.context.properties.ConfigurationProperties;
import org.springframework.boot.jdbc.DataSourceBuilder;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

/**
 * Конфигурация {@link DataSource} для ЕЦП и DTM БД.
 */
@Configuration
public class DataSourceConfiguration {

    public static final String ECP_DATA_SOURCE = "ecpDataSource";

    public static final String DTM_DATA_SOURCE = "dtmDataSource";

    @Bean(name = ECP_DATA_SOURCE)
    @ConfigurationProperties(prefix = "spring.datasource.ecp")
    public DataSource ecpDataSource() {
        return DataSourceBuilder.create().build();
    }

    @Bean(name = DTM_DATA_SOURCE)
    @ConfigurationProperties(prefix = "spring.datasource.dtm")
    public DataSource dtmDataSource() {
        return DataSourceBuilder.create().build();
    }
}
