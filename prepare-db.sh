#!/usr/bin/env bash
# Prepares the local PostgreSQL (run as root): the role, the databases that the programs and the
# tests use, and the ECP stand-in (stubs/ecp) in the ECP databases. Safe to run again.
set -euo pipefail
cd "$(dirname "$0")"

as_postgres() { runuser -u postgres -- psql -v ON_ERROR_STOP=1 -qtA "$@"; }

[ "$(as_postgres -c "SELECT 1 FROM pg_roles WHERE rolname = 'cyvomex'")" = 1 ] \
    || as_postgres -c "CREATE ROLE cyvomex LOGIN PASSWORD 'cyvomex'"
for db in ecp datamart ecp_test datamart_test; do
    [ "$(as_postgres -c "SELECT 1 FROM pg_database WHERE datname = '$db'")" = 1 ] \
        || as_postgres -c "CREATE DATABASE $db OWNER cyvomex"
done
for db in ecp ecp_test; do
    PGPASSWORD=cyvomex PGOPTIONS="-c client_min_messages=warning" psql -h localhost -U cyvomex -d "$db" -v ON_ERROR_STOP=1 -q -f stubs/ecp/ecp.sql
done
