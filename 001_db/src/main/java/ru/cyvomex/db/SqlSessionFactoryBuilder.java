/*
 * Builds a MyBatis SqlSessionFactory from settings gathered through chained calls, each of which
 * returns the builder. These setters only store values or suppliers, so nothing is opened until
 * build() runs. build() either parses a db.xml configuration or creates a Configuration directly
 * and loads each listed mapper XML into it. Both paths then retry the result maps and statements
 * that were left incomplete, and wrap the configuration in a DefaultSqlSessionFactory. The XML
 * stream factory that checks mapper doctypes is created once and kept for later checks.
 */
package ru.cyvomex.db;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.StringReader;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.function.Consumer;
import java.util.function.Supplier;
import java.util.stream.Collectors;

import javax.sql.DataSource;
import javax.xml.stream.XMLEventReader;
import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.events.DTD;
import javax.xml.stream.events.XMLEvent;

import org.apache.ibatis.builder.BuilderException;
import org.apache.ibatis.builder.IncompleteElementException;
import org.apache.ibatis.builder.ResultMapResolver;
import org.apache.ibatis.builder.xml.XMLConfigBuilder;
import org.apache.ibatis.builder.xml.XMLMapperBuilder;
import org.apache.ibatis.builder.xml.XMLStatementBuilder;
import org.apache.ibatis.datasource.DataSourceFactory;
import org.apache.ibatis.datasource.pooled.PooledDataSourceFactory;
import org.apache.ibatis.datasource.unpooled.UnpooledDataSourceFactory;
import org.apache.ibatis.mapping.Environment;
import org.apache.ibatis.session.Configuration;
import org.apache.ibatis.session.SqlSessionFactory;
import org.apache.ibatis.session.defaults.DefaultSqlSessionFactory;
import org.apache.ibatis.transaction.jdbc.JdbcTransactionFactory;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SqlSessionFactoryBuilder {

  private static final Logger LOG = LoggerFactory.getLogger(SqlSessionFactoryBuilder.class);

  private static final String CLASSPATH_LOCATION = "classpath:";
  private static final String FILE_LOCATION = "file:";

  private static final String DS_TYPE = "type";
  private static final String DS_TYPE_POOLED = "POOLED";
  private static final String DS_TYPE_UNPOOLED = "UNPOOLED";

  private static final String DEFAULT_ENVIRONMENT_NAME = "default";

  /**
   * Set by dbXml(String); when it is non-null, build() takes the XML configuration path and
   * ignores the mapper list and database ids.
   */
  private Supplier<InputStream> dbXml;
  private Supplier<DataSource> dataSource;
  private Properties properties;
  private String environmentId;
  private List<String> mapperList;
  private String databaseId;
  private Map<String, String> databaseIds;

  /**
   * Created on the first call to isValidDoctype and reused for every later mapper check.
   */
  private XMLInputFactory factory;

  /**
   * In db.xml mode it runs after parsing; otherwise it runs before any mapper is loaded.
   */
  private Consumer<Configuration> configurationTunner;

  /**
   * The prefix is cut off; "file:" is opened from the file system, the other variants through the
   * context class loader. The stream is opened only when build() runs.
   */
  public SqlSessionFactoryBuilder dbXml(String resource) {
    // For "classpath:db/db.xml" the loader is asked for "db/db.xml"; a missing classpath resource
    // yields a null stream rather than an exception.
    if (resource.startsWith(CLASSPATH_LOCATION)) {
      dbXml = () -> Thread.currentThread().getContextClassLoader().getResourceAsStream(resource.substring(CLASSPATH_LOCATION.length()));
    } else if (resource.startsWith(FILE_LOCATION)) {
      dbXml = () -> {
        try {
          return new FileInputStream(resource.substring(FILE_LOCATION.length()));
        } catch (FileNotFoundException e) {
          throw new BuilderException("Can't read " + resource, e);
        }
      };
    } else {
      dbXml = () -> Thread.currentThread().getContextClassLoader().getResourceAsStream(resource);
    }
    return this;
  }

  /**
   * Only the "type" key chooses the factory, and it is stripped before the other entries reach
   * that factory. Without a "type" key the previous data source setting is kept. Keys and values
   * are cast to String only when build() runs, so a non-String entry fails there with
   * ClassCastException.
   */
  public SqlSessionFactoryBuilder dataSourceProperties(Properties props) {
    if (props.containsKey(DS_TYPE)) {
      switch (props.getProperty(DS_TYPE)) {
        case DS_TYPE_POOLED:
          dataSource = () -> {
            DataSourceFactory dataSourceFactory = new PooledDataSourceFactory();
            dataSourceFactory.setProperties(props.entrySet().stream().filter(en -> !DS_TYPE.equals(en.getKey())).collect(Properties::new, (pn, en) -> pn.setProperty((String) en.getKey(), (String) en.getValue()), Map::putAll));
            return dataSourceFactory.getDataSource();
          };
          break;
        case DS_TYPE_UNPOOLED:
          dataSource = () -> {
            DataSourceFactory dataSourceFactory = new UnpooledDataSourceFactory();
            dataSourceFactory.setProperties(props.entrySet().stream().filter(en -> !DS_TYPE.equals(en.getKey())).collect(Properties::new, (pn, en) -> pn.setProperty((String) en.getKey(), (String) en.getValue()), Map::putAll));
            return dataSourceFactory.getDataSource();
          };
          break;
        // Any other type value, for example "JNDI", falls back to the pooled factory after the
        // warning.
        default:
          LOG.warn("Unknown DataSource type: {}; POOLED used", props.getProperty(DS_TYPE));
          dataSource = () -> {
            DataSourceFactory dataSourceFactory = new PooledDataSourceFactory();
            dataSourceFactory.setProperties(props.entrySet().stream().filter(en -> !DS_TYPE.equals(en.getKey())).collect(Properties::new, (pn, en) -> pn.setProperty((String) en.getKey(), (String) en.getValue()), Map::putAll));
            return dataSourceFactory.getDataSource();
          };
          break;
      }
    }
    return this;
  }

  public SqlSessionFactoryBuilder dataSourceFactory(Supplier<DataSource> dataSource) {
    this.dataSource = dataSource;
    return this;
  }

  public SqlSessionFactoryBuilder properies(Properties properties) {
    this.properties = properties;
    return this;
  }

  public SqlSessionFactoryBuilder envirinmentId(String envirinmentId) {
    this.environmentId = envirinmentId;
    return this;
  }

  public SqlSessionFactoryBuilder mapperList(List<String> mapperList) {
    this.mapperList = mapperList;
    return this;
  }

  public SqlSessionFactoryBuilder databaseIds(Map<String, String> databaseIds) {
    this.databaseIds = databaseIds;
    return this;
  }

  public SqlSessionFactoryBuilder databaseId(String databaseId) {
    this.databaseId = databaseId;
    return this;
  }

  public SqlSessionFactoryBuilder configurationTunner(Consumer<Configuration> consumer) {
    this.configurationTunner = consumer;
    return this;
  }

  public SqlSessionFactory build() {
    Configuration configuration;

    // The supplier runs once per build(). The suppliers made by dataSourceProperties create a new
    // DataSource on every call.
    DataSource ds = this.dataSource == null ? null : this.dataSource.get();

    if (dbXml != null) {
      LOG.debug("Build started - db.xml mode ");
      InputStream xml = dbXml.get();
      // environmentId selects which environment of the XML is used, and "default" applies when it
      // is unset; properties go to the parser as variables.
      XMLConfigBuilder xmlConfigBuilder = new XMLConfigBuilder(xml, environmentId != null ? environmentId : DEFAULT_ENVIRONMENT_NAME, properties);
      // The builder has read the whole document by now.
      try {
        xml.close();
      } catch (IOException e) {
      }

      configuration = xmlConfigBuilder.parse();

      // A supplied data source replaces the environment that the XML defined, and it gets JDBC
      // transactions.
      if (ds != null) {
        Environment environment = new Environment(environmentId != null ? environmentId : DEFAULT_ENVIRONMENT_NAME, new JdbcTransactionFactory(), ds);
        configuration.setEnvironment(environment);
      }

      if (configurationTunner != null) {
        this.configurationTunner.accept(configuration);
      }

    } else {
      // Without db.xml, the environment always pairs JdbcTransactionFactory with the supplied data
      // source.
      Environment environment = new Environment(environmentId != null ? environmentId : DEFAULT_ENVIRONMENT_NAME, new JdbcTransactionFactory(), ds);
      configuration = new Configuration(environment);
      if (properties != null) {
        configuration.setVariables(properties);
      }

      // The product-name lookup runs first, and an explicit databaseId then overrides it. For
      // example, databaseIds {"PostgreSQL" -> "pg"} against a PostgreSQL server gives "pg", but
      // databaseId("ora") leaves "ora". An unmatched product name sets null.
      if (databaseIds != null) {
        configuration.setDatabaseId(getDatabaseId(configuration.getEnvironment().getDataSource(), databaseIds));
      }

      if (databaseId != null) {
        configuration.setDatabaseId(databaseId);
      }

      // This runs before mappers are parsed, so settings it changes, such as the database id,
      // apply while statements are built.
      if (configurationTunner != null) {
        this.configurationTunner.accept(configuration);
      }

      if (mapperList != null) {
        for (String name : mapperList) {
          InputStream is = null;
          try {
            is = Thread.currentThread().getContextClassLoader().getResourceAsStream(name);
            // The classpath is tried first, and only when the resource is absent is the name read
            // as a file path. If neither is found, a warning is logged and the loop moves to the
            // next mapper.
            if (is == null) {
              File f = new File(name);
              if (f.exists()) {
                is = new FileInputStream(f);
              }
            }
            if (is == null) {
              LOG.warn("Can't read {} {}", name, "resource not found");
              continue;
            }


            // The whole mapper is read as UTF-8 text so it can be checked and then parsed again
            // from memory, since the check consumes the text. Joining lines with "\n" normalizes
            // line endings.
            try {
              //check xml
              String data = new BufferedReader(new InputStreamReader(is, StandardCharsets.UTF_8)).lines().collect(Collectors.joining("\n"));

              //if valid - parse
              if (isValidDoctype(data)) {
                // Slashes in the name become dots, so "mappers/User.xml" turns into the resource
                // id "mappers.User.xml". SQL fragments are shared across all mappers of this
                // configuration.
                new XMLMapperBuilder(new ByteArrayInputStream(data.getBytes(StandardCharsets.UTF_8)), configuration, name.replace("/", "."), configuration.getSqlFragments()).parse();
              } else {
                LOG.warn("Resource {} is invalid doctype", name);

              }
            } catch (BuilderException e) {
              // A broken mapper is logged and skipped, and the remaining mappers still load.
              LOG.warn("Build mapper error {} {}", name, e.getMessage());
            }
          } catch (IOException e) {
            LOG.warn("Can't read {} {}", name, e.getMessage());
          } finally {
            // The stream is closed whether parsing succeeded, failed or was skipped.
            if (is != null) {
              try {
                is.close();
              } catch (IOException e) {
              }
            }
          }
        }
      }
    }

//Process any incomplete ResultMaps
    if (configuration.getIncompleteResultMaps().size() > 0) {
      // Elements that referenced something defined in a later mapper were deferred, and they get
      // one more try now that every mapper is in. Failures are only logged and do not stop the
      // build.
      for (ResultMapResolver resolver : configuration.getIncompleteResultMaps()) {
        try {
          resolver.resolve();
        } catch (IncompleteElementException e) {
          LOG.warn("Incomplete Result Map", e);
        }
      }
      // Clearing the list means a resolver that still fails is not kept or retried.
      configuration.getIncompleteResultMaps().clear();
    }

//Process any incomplete statements
    if (configuration.getIncompleteStatements().size() > 0) {
      for (XMLStatementBuilder builder : configuration.getIncompleteStatements()) {
        try {
          builder.parseStatementNode();
        } catch (BuilderException e) {
          LOG.warn("Incomplete Statement", e);
        }
      }
      // This empties the collection, just as clear() does for result maps.
      configuration.getIncompleteStatements().removeIf(x -> true);
    }


    return new DefaultSqlSessionFactory(configuration);
  }

  /**
   * Opens one connection only to read the product name and closes it afterwards. An unlisted name
   * or an SQLException yields null.
   */
  private String getDatabaseId(DataSource dataSource, Map<String, String> databases) {
    try {
      try (Connection cn = dataSource.getConnection()) {
        String dbName = cn.getMetaData().getDatabaseProductName();
        return databases.get(dbName);
      }
    } catch (SQLException e) {
      LOG.error("Can't determine database id: " + e.getMessage());
    }
    return null;
  }


  /**
   * Returns true only when the text has a DOCTYPE starting with the MyBatis mapper public id,
   * compared case-insensitively after upper-casing. No DOCTYPE, a different DOCTYPE or a stream
   * error gives false.
   */
  private boolean isValidDoctype(String data) {
    if (factory == null) {
      factory = XMLInputFactory.newInstance();
      // external entities are resolved to an empty stream
      factory.setXMLResolver(
        (String publicID, String systemID, String baseURI, String namespace) -> new InputStream() {
          public int read() throws IOException {
          return -1;
        }
      }
      );
    }
    try {
      XMLEventReader reader = factory.createXMLEventReader(new StringReader(data));
      try {
        while (reader.hasNext()) {
          XMLEvent event = reader.nextEvent();
          switch (event.getEventType()) {
            case XMLEvent.DTD:
              // Returns at the first matching DTD without reading the rest of the document.
              if (((DTD) event).getDocumentTypeDeclaration().toUpperCase().startsWith("<!DOCTYPE MAPPER PUBLIC \"-//MYBATIS.ORG//DTD MAPPER")) {
                return true;
              }
              break;
          }
        }
      } finally {
        reader.close();
      }
    } catch (XMLStreamException e) {
    }
    return false;
  }


}
