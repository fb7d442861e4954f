-- Stand-in for the ECP database on PostgreSQL: only the objects that the project's queries read.
-- Safe to run again on a database that already has them.

CREATE SCHEMA IF NOT EXISTS dbo;

-- The installation's region number.
CREATE OR REPLACE FUNCTION dbo.getregion() RETURNS integer
    LANGUAGE sql IMMUTABLE AS 'SELECT 77';

-- Replicator history, read by the migration tool.
CREATE TABLE IF NOT EXISTS dbo.replicator_history (
    id                       bigint PRIMARY KEY,
    name                     varchar(255),
    begin_date               timestamp,
    end_date                 timestamp,
    batch_loading_start_date timestamp,
    batch_loading_end_date   timestamp,
    insert_date              timestamp,
    begin_id                 bigint,
    end_id                   bigint,
    is_finished              boolean,
    loading_start_date       timestamp
);
