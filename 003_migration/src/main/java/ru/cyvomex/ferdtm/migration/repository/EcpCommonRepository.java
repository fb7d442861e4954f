/*
 * Supplies the database's current timestamp, which the history service uses as the anchor of the
 * migration window.
 */
package ru.cyvomex.ferdtm.migration.repository;

import java.time.LocalDateTime;

public interface EcpCommonRepository {
    LocalDateTime getCurrentDate();
}
