/*
 * Checks how EcpToDatamartMigrationService resumes when ECP is not PostgreSQL. The Datamart
 * service mock supplies the last migrated record, and the deep-stubbed data source reports the ECP
 * product name. The ECP history service is a bare mock, so any lookup finds nothing; the two
 * mapper Impl classes are real.
 */
package ru.cyvomex.ferdtm.migration.service.migration;

import static org.assertj.core.api.Assertions.assertThatThrownBy;
import static org.mockito.Mockito.RETURNS_DEEP_STUBS;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;

import java.sql.SQLException;
import java.time.LocalDateTime;

import javax.sql.DataSource;

import org.junit.jupiter.api.Test;

import ru.cyvomex.ferdtm.migration.exception.MigrationException;
import ru.cyvomex.ferdtm.migration.model.DtmReplicatorHistoryEntity;
import ru.cyvomex.ferdtm.migration.model.converter.DtmReplicatorHistoryEntityMapperImpl;
import ru.cyvomex.ferdtm.migration.model.converter.EcpReplicatorHistoryEntityMapperImpl;
import ru.cyvomex.ferdtm.migration.service.DtmReplicationHistoryService;
import ru.cyvomex.ferdtm.migration.service.EcpReplicatorHistoryService;

class EcpToDatamartMigrationServiceTest {

    private final DtmReplicationHistoryService dtmService = mock(DtmReplicationHistoryService.class);
    /**
     * Deep stubs let getConnection().getMetaData().getDatabaseProductName() be stubbed in one
     * chain.
     */
    private final DataSource sqlServerEcp = mock(DataSource.class, RETURNS_DEEP_STUBS);
    private final EcpToDatamartMigrationService service = new EcpToDatamartMigrationService(
            mock(EcpReplicatorHistoryService.class), dtmService, new DtmReplicatorHistoryEntityMapperImpl(),
            new EcpReplicatorHistoryEntityMapperImpl(), sqlServerEcp);

    /**
     * Only insertDate is set; each call restubs getLastMigratedRecord for the next migrate.
     */
    private void lastMigratedAt(final LocalDateTime insertDate) {
        DtmReplicatorHistoryEntity last = new DtmReplicatorHistoryEntity();
        last.setInsertDate(insertDate);
        when(dtmService.getLastMigratedRecord()).thenReturn(last);
    }

    @Test
    void resumeFromNonPostgresEcpAcceptsOnlyMillisecondInsertDates() throws SQLException {
        when(sqlServerEcp.getConnection().getMetaData().getDatabaseProductName()).thenReturn("Microsoft SQL Server");

        // 0.123456 s has digits below a millisecond, and the service rejects such a date as not
        // from ECP.
        lastMigratedAt(LocalDateTime.of(2026, 1, 1, 10, 0, 0, 123_456_000));
        assertThatThrownBy(service::migrate).isInstanceOf(MigrationException.class)
                .hasMessageContaining("contains records not from ECP");

        // Exactly 123 ms passes that check, so the run fails later because the mocked ECP service
        // finds no matching record.
        lastMigratedAt(LocalDateTime.of(2026, 1, 1, 10, 0, 0, 123_000_000));
        assertThatThrownBy(service::migrate).isInstanceOf(MigrationException.class)
                .hasMessageContaining("similar record in the ECP wasn't found");
    }
}
