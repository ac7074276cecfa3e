-- Indexes the lookups of a schedule item by the record it schedules (MyScheduleHandler, ScheduleItem).
CREATE INDEX IF NOT EXISTS index_schedule_items_on_entity ON schedule_items (entity_table_name, entity_record_oid);
CREATE TABLE IF NOT EXISTS schema_migrations (version INTEGER);
DELETE FROM schema_migrations;
INSERT INTO schema_migrations (version) VALUES (1);
