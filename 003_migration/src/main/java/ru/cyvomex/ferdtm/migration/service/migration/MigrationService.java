/*
 * Contract for a migration mode: migrate() runs it, getType() names its mode.
 */
package ru.cyvomex.ferdtm.migration.service.migration;

import ru.cyvomex.ferdtm.migration.model.ModeType;

public interface MigrationService {

    void migrate();

    ModeType getType();

}
