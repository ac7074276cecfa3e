-- Indexes the visibility check of a record by its group restrictions (GroupRestriction).
CREATE INDEX IF NOT EXISTS index_group_restrictions_on_entity ON group_restrictions (entity_table_name, entity_record_oid);
CREATE TABLE IF NOT EXISTS native_schema_migrations (version INTEGER);
DELETE FROM native_schema_migrations;
INSERT INTO native_schema_migrations (version) VALUES (1);
