/*
 * Checks DtmReplicationHistoryService.insertHistories with a mocked repository. A DtmSqlException
 * inside Spring's UncategorizedSQLException is retried with new ids, up to three calls in all,
 * while any other SQLException cause fails on the first call. Answers record the entity's id at
 * each call to show that it changed between tries.
 */
package ru.cyvomex.ferdtm.migration.service;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;
import static org.mockito.ArgumentMatchers.any;
import static org.mockito.Mockito.doAnswer;
import static org.mockito.Mockito.doThrow;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.times;
import static org.mockito.Mockito.verify;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.springframework.jdbc.UncategorizedSQLException;

import ru.cyvomex.ferdtm.migration.config.ApplicationConfiguration;
import ru.cyvomex.ferdtm.migration.model.DtmReplicatorHistoryEntity;
import ru.cyvomex.ferdtm.migration.repository.DtmReplicatorHistoryRepository;
import ru.datamart.prostore.jdbc.exception.DtmSqlException;

class DtmReplicationHistoryServiceTest {

    private final DtmReplicatorHistoryRepository repository = mock(DtmReplicatorHistoryRepository.class);
    /**
     * Field initialisers give each test method a fresh mock and service, since JUnit creates a new
     * instance per test.
     */
    private final DtmReplicationHistoryService service = new DtmReplicationHistoryService(repository, new ApplicationConfiguration());

    /**
     * Both tests throw this type; only its cause differs.
     */
    private static UncategorizedSQLException refused(final SQLException cause) {
        return new UncategorizedSQLException("insertHistories", "INSERT", cause);
    }

    private static List<DtmReplicatorHistoryEntity> histories() {
        DtmReplicatorHistoryEntity history = new DtmReplicatorHistoryEntity();
        history.generateId();
        return List.of(history);
    }

    @Test
    void retriesWithNewIdsWhenDatamartDriverRefuses() {
        List<DtmReplicatorHistoryEntity> histories = histories();
        List<Long> triedIds = new ArrayList<>();
        doAnswer(invocation -> {
            // The id is read at call time from the same entity, so a new id set in place before a
            // retry shows up here.
            triedIds.add(histories.get(0).getId());
            if (triedIds.size() == 1) {
                throw refused(new DtmSqlException("duplicate key"));
            }
            return null;
        }).when(repository).insertHistories(any(), any(), any());

        service.insertHistories(histories);

        // Two calls with different ids: the first refusal led to one retry with a regenerated id.
        assertThat(triedIds).hasSize(2).doesNotHaveDuplicates();
    }

    @Test
    void failsAfterThirdTryOrAtOnceOnOtherErrors() {
        doThrow(refused(new DtmSqlException("refused"))).when(repository).insertHistories(any(), any(), any());
        assertThatThrownBy(() -> service.insertHistories(histories())).isInstanceOf(UncategorizedSQLException.class);
        // Three calls, after which the last exception reaches the caller.
        verify(repository, times(3)).insertHistories(any(), any(), any());

        DtmReplicatorHistoryRepository otherRepository = mock(DtmReplicatorHistoryRepository.class);
        doThrow(refused(new SQLException("other"))).when(otherRepository).insertHistories(any(), any(), any());
        DtmReplicationHistoryService otherService = new DtmReplicationHistoryService(otherRepository, new ApplicationConfiguration());
        assertThatThrownBy(() -> otherService.insertHistories(histories())).isInstanceOf(UncategorizedSQLException.class);
        // One call only: a plain SQLException cause is not retried.
        verify(otherRepository, times(1)).insertHistories(any(), any(), any());
    }
}
