/*
 * A mutable record of one load history entry. Lombok @Data generates the getters, setters, equals,
 * hashCode and toString that both mappers use.
 */
package ru.cyvomex.ferdtm.migration.model;

import java.time.LocalDateTime;

import lombok.Data;

@Data
public final class EcpReplicatorHistoryEntity {

    private Long id;
    private String name;
    private LocalDateTime beginDate;
    private LocalDateTime endDate;
    private LocalDateTime batchLoadingStartDate;
    private LocalDateTime batchLoadingEndDate;
    private LocalDateTime insertDate;
    private Long beginId;
    private Long endId;
    /**
     * For this boolean field, Lombok names the accessors isFinished() and setFinished(), and the
     * mappers call them by those names.
     */
    private boolean isFinished;
    private LocalDateTime loadingStartDate;
}
