/*
 * Exercises the project's SqlSessionFactoryBuilder against a live PostgreSQL database in two
 * setups. One is a db.xml file, given by file: or classpath: location, plus connection properties.
 * The other is all in code: data source properties, a mapper list and a map from JDBC product name
 * to databaseId. Each test builds a MyBatis Configuration and checks what the builder put in it:
 * environment, statement timeout, databaseId, data source class or mapped statements. Four tests
 * then run EcpCommonMapper queries through a session, which proves the mappers were registered and
 * the connection works.
 */
package ru.cyvomex.db;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDateTime;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

import javax.sql.DataSource;

import org.apache.ibatis.datasource.pooled.PooledDataSource;
import org.apache.ibatis.datasource.unpooled.UnpooledDataSource;
import org.apache.ibatis.session.Configuration;
import org.apache.ibatis.session.SqlSession;
import org.apache.ibatis.session.SqlSessionFactory;
import org.apache.ibatis.session.defaults.DefaultSqlSessionFactory;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Runs against the ECP stand-in in the local PostgreSQL database ecp_test (see README).
 */
class SqlSessionFactoryBuilderTest {

  private static final String ECP_MAPPER = "ru/cyvomex/db/EcpCommonMapper.xml";
  /**
   * Keys are JDBC product names; the tests expect a PostgreSQL connection to be detected as
   * "postgres".
   */
  private static final Map<String, String> DATABASE_IDS = Map.of("PostgreSQL", "postgres", "Microsoft SQL Server", "mssql");
  private static final int STAND_IN_REGION = 77;

  /**
   * The type key is added only when type is not null; the db.xml tests pass null, and the in-code
   * tests pass a data source kind such as POOLED or UNPOOLED.
   */
  private static Properties connection(String type) {
    Properties props = new Properties();
    props.setProperty("driver", "org.postgresql.Driver");
    props.setProperty("url", "jdbc:postgresql://localhost:5432/ecp_test");
    props.setProperty("username", "cyvomex");
    props.setProperty("password", "cyvomex");
    if (type != null) {
      props.setProperty("type", type);
    }
    return props;
  }

  /**
   * A new builder on every call, so settings one test chains on never reach another.
   */
  private static SqlSessionFactoryBuilder inCode(String type) {
    return new SqlSessionFactoryBuilder().dataSourceProperties(connection(type)).mapperList(List.of(ECP_MAPPER)).databaseIds(DATABASE_IDS);
  }

  private static int region(SqlSessionFactory factory) {
    try (SqlSession session = factory.openSession()) {
      return session.getMapper(EcpCommonMapper.class).getRegion();
    }
  }

  @Test
  void dbXmlFileAppliesEnvironmentSettingsAndMappers() {
    Configuration configuration = new SqlSessionFactoryBuilder().dbXml("file:src/test/resources/db.xml").properies(connection(null)).build().getConfiguration();

    assertEquals("default", configuration.getEnvironment().getId());
    assertEquals(30, configuration.getDefaultStatementTimeout());
    assertEquals("postgres", configuration.getDatabaseId());
    assertEquals(STAND_IN_REGION, region(new DefaultSqlSessionFactory(configuration)));
  }

  @Test
  void dbXmlFromClasspathTakesSuppliedDataSourceThenTuner() {
    DataSource supplied = new PooledDataSource("org.postgresql.Driver", "jdbc:postgresql://localhost:5432/ecp_test", "cyvomex", "cyvomex");
    AtomicReference<DataSource> seenByTuner = new AtomicReference<>();

    // Both a data source supplier and the XML's environment apply here; the assertions below show
    // that the supplier wins and that the tuner runs last.
    SqlSessionFactory factory = new SqlSessionFactoryBuilder().dbXml("classpath:db.xml").properies(connection(null)).envirinmentId("default")
        .dataSourceFactory(() -> supplied)
        .configurationTunner(c -> {
          seenByTuner.set(c.getEnvironment().getDataSource());
          c.setDefaultStatementTimeout(5);
        })
        .build();

    assertSame(supplied, factory.getConfiguration().getEnvironment().getDataSource());
    assertEquals("default", factory.getConfiguration().getEnvironment().getId());
    // The tuner saw the supplied data source, so the builder installs it before calling the tuner.
    assertSame(supplied, seenByTuner.get());
    // 5 rather than the file's 30 means the tuner runs after the db.xml settings are applied and
    // can override them.
    assertEquals(5, factory.getConfiguration().getDefaultStatementTimeout());
    assertEquals(STAND_IN_REGION, region(factory));
  }

  @Test
  void factoryInCodeDetectsDatabaseIdAndTunesBeforeMappers() {
    AtomicInteger statementsSeenByTuner = new AtomicInteger(-1);

    Configuration configuration = inCode("UNPOOLED").configurationTunner(c -> statementsSeenByTuner.set(c.getMappedStatementNames().size())).build().getConfiguration();

    assertEquals("postgres", configuration.getDatabaseId());
    // No statements existed while tuning, yet getTime is registered afterwards, so the tuner runs
    // before any mapper is parsed.
    assertEquals(0, statementsSeenByTuner.get());
    assertTrue(configuration.hasStatement("ru.cyvomex.db.EcpCommonMapper.getTime"));
  }

  @Test
  void ecpCommonMapperReadsTimeTimeZoneAndRegion() {
    try (SqlSession session = inCode("POOLED").build().openSession()) {
      EcpCommonMapper mapper = session.getMapper(EcpCommonMapper.class);

      LocalDateTime time = mapper.getTime();
      assertNotNull(time);
      // One day either side of local now, so a time-zone difference between database and JVM does
      // not fail the check.
      assertTrue(time.isAfter(LocalDateTime.now().minusDays(1)) && time.isBefore(LocalDateTime.now().plusDays(1)));
      assertFalse(mapper.getTimeZone().isBlank());
      assertEquals(STAND_IN_REGION, mapper.getRegion());
    }
  }

  @Test
  void dataSourceTypeChoosesThePoolAndFallsBackToPooled() {
    assertInstanceOf(PooledDataSource.class, inCode("POOLED").build().getConfiguration().getEnvironment().getDataSource());
    assertInstanceOf(UnpooledDataSource.class, inCode("UNPOOLED").build().getConfiguration().getEnvironment().getDataSource());
    // JNDI comes out as a PooledDataSource, the same as POOLED.
    assertInstanceOf(PooledDataSource.class, inCode("JNDI").build().getConfiguration().getEnvironment().getDataSource());
  }

  @Test
  void missingWrongDoctypeAndBrokenMappersAreSkipped(@TempDir Path dir) throws IOException {
    // wrong.xml has no DOCTYPE line; broken.xml declares the mapper DOCTYPE, but its mapper has no
    // namespace, which MyBatis requires.
    Path wrongDoctype = Files.writeString(dir.resolve("wrong.xml"), "<?xml version=\"1.0\"?>\n<mapper namespace=\"x.Wrong\"><select id=\"a\">SELECT 1</select></mapper>");
    Path broken = Files.writeString(dir.resolve("broken.xml"), "<?xml version=\"1.0\"?>\n<!DOCTYPE mapper PUBLIC \"-//mybatis.org//DTD Mapper 3.0//EN\" \"https://mybatis.org/dtd/mybatis-3-mapper.dtd\">\n<mapper><select id=\"a\">SELECT 1</select></mapper>");

    // The bad entries come before the valid one, so the build has to go on past all three failures
    // to load ECP_MAPPER.
    Configuration configuration = new SqlSessionFactoryBuilder().dataSourceProperties(connection("UNPOOLED")).databaseIds(DATABASE_IDS)
        .mapperList(List.of("no/such/Mapper.xml", wrongDoctype.toString(), broken.toString(), ECP_MAPPER))
        .build().getConfiguration();

    // MyBatis keeps each statement under both its full and its short id, so values repeat and
    // distinct is needed; 3 ids means only getTime, getTimeZone and getRegion loaded.
    assertEquals(3, configuration.getMappedStatements().stream().map(ms -> ms.getId()).distinct().count());
    assertEquals(STAND_IN_REGION, region(new DefaultSqlSessionFactory(configuration)));
  }

  @Test
  void explicitDatabaseIdWinsOverDetected() {
    Configuration configuration = inCode("UNPOOLED").databaseId("mssql").build().getConfiguration();

    assertEquals("mssql", configuration.getDatabaseId());
    // The mapper's getTimeZone variant tagged mssql is the one loaded, so statement choice follows
    // the explicit id.
    assertEquals("mssql", configuration.getMappedStatement("ru.cyvomex.db.EcpCommonMapper.getTimeZone").getDatabaseId());
  }
}
