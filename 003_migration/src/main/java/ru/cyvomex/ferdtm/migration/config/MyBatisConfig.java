/*
 * Builds one MyBatis SqlSessionFactory per data source, each from its own classpath XML file and
 * with a DatabaseIdProviderImpl. Only the DTM factory also registers
 * LocalDateTimeCustomTypeHandler. Three MapperFactoryBean beans then bind the repository
 * interfaces to one of the two factories: the two ECP repositories to the ECP factory and the DTM
 * repository to the DTM factory.
 */
package ru.cyvomex.ferdtm.migration.config;

import java.util.Properties;

import javax.sql.DataSource;

import lombok.extern.slf4j.Slf4j;
import org.apache.ibatis.session.SqlSessionFactory;
import org.mybatis.spring.SqlSessionFactoryBean;
import org.mybatis.spring.mapper.MapperFactoryBean;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.core.io.Resource;

import ru.cyvomex.ferdtm.migration.repository.DatabaseIdProviderImpl;
import ru.cyvomex.ferdtm.migration.repository.DtmReplicatorHistoryRepository;
import ru.cyvomex.ferdtm.migration.repository.EcpCommonRepository;
import ru.cyvomex.ferdtm.migration.repository.EcpReplicatorHistoryRepository;
import ru.cyvomex.ferdtm.migration.repository.LocalDateTimeCustomTypeHandler;

@Slf4j
@Configuration
public class MyBatisConfig {

    public static final String ECP_SQL_SESSION_FACTORY = "ecpSqlSessionFactory";

    public static final String DTM_SQL_SESSION_FACTORY = "dtmSqlSessionFactory";

    /**
     * Each factory reads a separate XML configuration, so ECP and DTM statements and settings stay
     * apart.
     */
    @Value("classpath:mybatis-ecp-config.xml")
    private Resource mybatisEcpConfigResource;
    @Value("classpath:mybatis-dtm-config.xml")
    private Resource mybatisDtmConfigResource;

    @Bean(name = ECP_SQL_SESSION_FACTORY)
    public SqlSessionFactory ecpSqlSessionFactory(
            @Qualifier(DataSourceConfiguration.ECP_DATA_SOURCE) final DataSource dataSource) throws Exception {
        return buildSqlSessionFactory(dataSource, mybatisEcpConfigResource);
    }

    private SqlSessionFactory buildSqlSessionFactory(final DataSource dataSource,
                                                     Resource resource) throws Exception {
        final SqlSessionFactoryBean bean = new SqlSessionFactoryBean();
        bean.setDataSource(dataSource);
        // Each factory gets its own provider instance, which MyBatis uses to choose statements by
        // databaseId.
        bean.setDatabaseIdProvider(new DatabaseIdProviderImpl());
        bean.setConfigLocation(resource);
        // An empty Properties object supplies no placeholder values to the XML configuration.
        bean.setConfigurationProperties(new Properties());
        // getObject builds the factory right away, so every setter above must run before it.
        return bean.getObject();
    }

    @Bean(name = DTM_SQL_SESSION_FACTORY)
    public SqlSessionFactory dtmSqlSessionFactory(
            @Qualifier(DataSourceConfiguration.DTM_DATA_SOURCE) final DataSource dataSource) throws Exception {
        return buildDtmSqlSessionFactory(dataSource, mybatisDtmConfigResource);
    }

    /**
     * This differs from buildSqlSessionFactory only by the type handler registration below.
     */
    private SqlSessionFactory buildDtmSqlSessionFactory(final DataSource dataSource,
                                                        Resource resource) throws Exception {
        final SqlSessionFactoryBean bean = new SqlSessionFactoryBean();
        bean.setDataSource(dataSource);
        bean.setDatabaseIdProvider(new DatabaseIdProviderImpl());
        bean.setConfigLocation(resource);
        bean.setConfigurationProperties(new Properties());
        // Because the handler is registered only here, its LocalDateTime conversion applies to DTM
        // mappers alone.
        bean.setTypeHandlers(new LocalDateTimeCustomTypeHandler());
        return bean.getObject();
    }

    /**
     * Two SqlSessionFactory beans exist, so Spring picks one by matching the parameter name to the
     * bean name. Renaming the parameter makes the injection ambiguous.
     */
    @Bean
    public MapperFactoryBean<EcpReplicatorHistoryRepository> ecpReplicatorHistoryRepository(
            final SqlSessionFactory ecpSqlSessionFactory) {
        final MapperFactoryBean<EcpReplicatorHistoryRepository> factoryBean =
                new MapperFactoryBean<>(EcpReplicatorHistoryRepository.class);
        factoryBean.setSqlSessionFactory(ecpSqlSessionFactory);
        return factoryBean;
    }

    @Bean
    public MapperFactoryBean<EcpCommonRepository> ecpCommonRepository(
            final SqlSessionFactory ecpSqlSessionFactory) {
        final MapperFactoryBean<EcpCommonRepository> factoryBean =
                new MapperFactoryBean<>(EcpCommonRepository.class);
        factoryBean.setSqlSessionFactory(ecpSqlSessionFactory);
        return factoryBean;
    }

    /**
     * The parameter name dtmSqlSessionFactory selects the DTM factory, so this repository runs
     * against the DTM database.
     */
    @Bean
    public MapperFactoryBean<DtmReplicatorHistoryRepository> dtmReplicatorHistoryRepository(
            final SqlSessionFactory dtmSqlSessionFactory) {
        final MapperFactoryBean<DtmReplicatorHistoryRepository> factoryBean =
                new MapperFactoryBean<>(DtmReplicatorHistoryRepository.class);
        factoryBean.setSqlSessionFactory(dtmSqlSessionFactory);
        return factoryBean;
    }
}
