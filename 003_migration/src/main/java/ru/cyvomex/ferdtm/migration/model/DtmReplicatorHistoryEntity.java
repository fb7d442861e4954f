package ru.cyvomex.ferdtm.migration.model;

import java.time.LocalDateTime;
import java.util.concurrent.ThreadLocalRandom;

import lombok.Data;

@Data
public final class DtmReplicatorHistoryEntity {

    private Long id;
    private String name;
    private LocalDateTime beginDate;
    private LocalDateTime endDate;
    private LocalDateTime batchLoadingStartDate;
    private LocalDateTime batchLoadingEndDate;
    private LocalDateTime insertDate;
    private Long beginId;
    private Long endId;
    private boolean isFinished;
    private LocalDateTime loadingStartDate;

    /**
     * Sets a new random positive id; the Datamart has no sequence to take it from.
     */
    public void generateId() {
        this.id = ThreadLocalRandom.current().nextLong(1, Long.MAX_VALUE);
    }
}
