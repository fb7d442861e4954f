/*
 * main builds two factories against one database, the first from the db.xml file named by args[0]
 * and the second in code. It hands each factory to print, which opens one session per factory and
 * closes it after the three reads. The connection settings are shared; the in-code path copies
 * them and adds the pool type.
 */
package ru.cyvomex.db.example;

import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.apache.ibatis.session.SqlSession;
import org.apache.ibatis.session.SqlSessionFactory;

import ru.cyvomex.db.EcpCommonMapper;
import ru.cyvomex.db.SqlSessionFactoryBuilder;

/**
 * The library's example: builds a factory from a db.xml file and in code, and prints the ECP
 * database's time, time zone and region both ways. Argument: the db.xml path.
 */
public class EcpCommonExample {

  public static void main(String[] args) {
    Properties connection = new Properties();
    connection.setProperty("driver", "org.postgresql.Driver");
    // The ecp.url system property overrides the local default.
    connection.setProperty("url", System.getProperty("ecp.url", "jdbc:postgresql://localhost:5432/ecp"));
    connection.setProperty("username", "cyvomex");
    connection.setProperty("password", "cyvomex");

    // With no argument, args[0] throws before any connection is made.
    print("db.xml", new SqlSessionFactoryBuilder().dbXml("file:" + args[0]).properies(connection).build());

    Properties dataSource = new Properties();
    dataSource.putAll(connection);
    dataSource.setProperty("type", "POOLED");
    print("code", new SqlSessionFactoryBuilder()
        .dataSourceProperties(dataSource)
        .mapperList(List.of("ru/cyvomex/db/EcpCommonMapper.xml"))
        .databaseIds(Map.of("PostgreSQL", "postgres", "Microsoft SQL Server", "mssql"))
        .build());
  }

  private static void print(String way, SqlSessionFactory factory) {
    try (SqlSession session = factory.openSession()) {
      EcpCommonMapper mapper = session.getMapper(EcpCommonMapper.class);
      System.out.printf("%s: time %s, time zone %s, region %d%n", way, mapper.getTime(), mapper.getTimeZone(), mapper.getRegion());
    }
  }
}
