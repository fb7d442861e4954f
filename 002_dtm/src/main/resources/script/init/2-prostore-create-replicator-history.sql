CREATE TABLE {dbName}.replicator_history (
    id BIGINT NOT NULL,
    name VARCHAR,
    begin_date TIMESTAMP,
    end_date TIMESTAMP,
    batch_loading_start_date TIMESTAMP,
    batch_loading_end_date TIMESTAMP,
    insert_date TIMESTAMP,
    begin_id BIGINT,
    end_id BIGINT,
    is_finished BOOLEAN,
    loading_start_date TIMESTAMP,
    PRIMARY KEY (id)
) DISTRIBUTED BY (id);
