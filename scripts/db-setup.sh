#!/bin/bash
# Installs PostgreSQL from Debian's packages when it is missing, starts it, and creates the user
# and the database that the program and the tests use, with the schema of src/main/resources.
# With --reset the database is dropped and made again.
set -euo pipefail
cd "$(dirname "$0")/.."
DB=${FE_DB:-fe}
DB_USER=${FE_DB_USER:-fe}
DB_PASSWORD=${FE_DB_PASSWORD:-fe}

if ! command -v pg_lsclusters >/dev/null || [ -z "$(pg_lsclusters -h 2>/dev/null)" ]; then
  apt-get update -q && DEBIAN_FRONTEND=noninteractive apt-get install -y -q postgresql
fi
read -r VERSION CLUSTER _ <<<"$(pg_lsclusters -h | head -1)"
pg_ctlcluster "$VERSION" "$CLUSTER" start 2>/dev/null || pg_ctlcluster "$VERSION" "$CLUSTER" status >/dev/null

export PGOPTIONS="--client-min-messages=warning"
as_postgres() { su postgres -c "psql -v ON_ERROR_STOP=1 -q $*"; }
for i in $(seq 1 30); do as_postgres "-c 'select 1'" >/dev/null 2>&1 && break; sleep 1; done
as_postgres "-c \"DO \\\$\\\$BEGIN IF NOT EXISTS (SELECT FROM pg_roles WHERE rolname='$DB_USER') THEN CREATE ROLE $DB_USER LOGIN PASSWORD '$DB_PASSWORD'; END IF; END\\\$\\\$\""
if [ "${1:-}" = "--reset" ]; then as_postgres "-c 'DROP DATABASE IF EXISTS $DB'"; fi
if [ -z "$(su postgres -c "psql -tAc \"SELECT 1 FROM pg_database WHERE datname='$DB'\"")" ]; then
  as_postgres "-c 'CREATE DATABASE $DB OWNER $DB_USER'"
fi
if [ -f src/main/resources/schema.sql ]; then
  PGPASSWORD=$DB_PASSWORD psql -v ON_ERROR_STOP=1 -q -h 127.0.0.1 -U "$DB_USER" -d "$DB" -f src/main/resources/schema.sql
fi
echo "PostgreSQL $VERSION/$CLUSTER ready: database $DB, user $DB_USER"
