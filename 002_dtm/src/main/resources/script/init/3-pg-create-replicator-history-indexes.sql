CREATE INDEX IF NOT EXISTS replicator_history_name_idx ON {dbName}.replicator_history (name);
CREATE INDEX IF NOT EXISTS replicator_history_end_date_idx ON {dbName}.replicator_history (end_date);
CREATE INDEX IF NOT EXISTS replicator_history_name_end_date_idx ON {dbName}.replicator_history (name, end_date);
