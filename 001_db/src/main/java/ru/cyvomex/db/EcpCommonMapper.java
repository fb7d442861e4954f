/*
 * Declares three getters that return a timestamp, a time zone string and a region number.
 */
package ru.cyvomex.db;

import java.time.LocalDateTime;

public interface EcpCommonMapper {

  public LocalDateTime getTime();

  public String getTimeZone();

  public int getRegion();

}
