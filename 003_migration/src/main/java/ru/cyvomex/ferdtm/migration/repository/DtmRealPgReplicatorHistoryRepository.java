/*
 * MyBatis mapper with three operations that return nothing. Each takes only a schema name and a
 * table name, bound through @Param under the names its mapped statement refers to.
 */
package ru.cyvomex.ferdtm.migration.repository;

import org.apache.ibatis.annotations.Param;

public interface DtmRealPgReplicatorHistoryRepository {
    void createNameIndex(
            @Param("historySchemeName") String historySchemeName,
            @Param("historyTableName") String historyTableName
    );

    void createRecordsEndDateIndex(
            @Param("historySchemeName") String historySchemeName,
            @Param("historyTableName") String historyTableName
    );

    void createNameRecordsEndDateIndex(
            @Param("historySchemeName") String historySchemeName,
            @Param("historyTableName") String historyTableName
    );
}
