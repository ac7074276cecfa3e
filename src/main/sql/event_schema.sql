-- Schema of an event database, as it stands after the latest migration script in
-- src/main/assets/migrations/event and src/main/assets/migrations/native (version 1 of each).
-- Every row table starts with the base columns of SyncObject. Dates are text
-- "yyyy-MM-dd HH:mm:ss.SSS" in UTC. Booleans are 0/1 integers, except
-- attendees.visible_on_attendee_list, which keeps the 't'/'f' text of EventDatabaseOpenHelper.
-- Each statement ends with a semicolon at the end of a line, so the file can also be run the way
-- greenDAO's DbUtils.executeSqlScript runs migration scripts.

PRAGMA user_version = 1;

CREATE TABLE schema_migrations (version INTEGER);
INSERT INTO schema_migrations (version) VALUES (1);

CREATE TABLE native_schema_migrations (version INTEGER);
INSERT INTO native_schema_migrations (version) VALUES (1);

-- Model metadata: EntityMetadata, ClassUtility, SyncObject relations.

CREATE TABLE md_entities (
    pk INTEGER PRIMARY KEY AUTOINCREMENT, oid VARCHAR(255), created_at VARCHAR(255), updated_at VARCHAR(255), updated_by VARCHAR(255), last_sync VARCHAR(255),
    db_table_name VARCHAR(255),
    model_class_base_name VARCHAR(255),
    singular_display_name VARCHAR(255),
    plural_display_name VARCHAR(255)
);
CREATE UNIQUE INDEX index_md_entities_on_oid ON md_entities (oid);

CREATE TABLE md_views (
    pk INTEGER PRIMARY KEY AUTOINCREMENT, oid VARCHAR(255), created_at VARCHAR(255), updated_at VARCHAR(255), updated_by VARCHAR(255), last_sync VARCHAR(255),
    entity_table_name VARCHAR(255),
    view_name VARCHAR(255)
);
CREATE UNIQUE INDEX index_md_views_on_oid ON md_views (oid);

CREATE TABLE md_join_tables (
    pk INTEGER PRIMARY KEY AUTOINCREMENT, oid VARCHAR(255), created_at VARCHAR(255), updated_at VARCHAR(255), updated_by VARCHAR(255), last_sync VARCHAR(255),
    join_table_name VARCHAR(255),
    table_one_name VARCHAR(255),
    table_one_key VARCHAR(255),
    table_two_name VARCHAR(255),
    table_two_key VARCHAR(255)
);
CREATE UNIQUE INDEX index_md_join_tables_on_oid ON md_join_tables (oid);

CREATE TABLE md_entity_relationships (
    pk INTEGER PRIMARY KEY AUTOINCREMENT, oid VARCHAR(255), created_at VARCHAR(255), updated_at VARCHAR(255), updated_by VARCHAR(255), last_sync VARCHAR(255),
    parent_entity_name VARCHAR(255),
    child_entity_name VARCHAR(255),
    foreign_key_name VARCHAR(255)
);
CREATE UNIQUE INDEX index_md_entity_relationships_on_oid ON md_entity_relationships (oid);

-- Event settings (EventSetting, SettingsHelper, sync helpers).

CREATE TABLE event_settings (
    pk INTEGER PRIMARY KEY AUTOINCREMENT, oid VARCHAR(255), created_at VARCHAR(255), updated_at VARCHAR(255), updated_by VARCHAR(255), last_sync VARCHAR(255),
    attribute_name VARCHAR(255),
    attribute_value TEXT,
    is_user_setting INTEGER
);
CREATE UNIQUE INDEX index_event_settings_on_oid ON event_settings (oid);

-- Event content, downloaded by DatabaseSync.

CREATE TABLE themes (
    pk INTEGER PRIMARY KEY AUTOINCREMENT, oid VARCHAR(255), created_at VARCHAR(255), updated_at VARCHAR(255), updated_by VARCHAR(255), last_sync VARCHAR(255),
    theme_json TEXT
);
CREATE UNIQUE INDEX index_themes_on_oid ON themes (oid);

CREATE TABLE launch_items (
    pk INTEGER PRIMARY KEY AUTOINCREMENT, oid VARCHAR(255), created_at VARCHAR(255), updated_at VARCHAR(255), updated_by VARCHAR(255), last_sync VARCHAR(255),
    name VARCHAR(255),
    display_name VARCHAR(255),
    url VARCHAR(255),
    sequence_number INTEGER,
    icon_name VARCHAR(255),
    auth_required INTEGER DEFAULT 0,
    app_url VARCHAR(255)
);
CREATE UNIQUE INDEX index_launch_items_on_oid ON launch_items (oid);

CREATE TABLE tracks (
    pk INTEGER PRIMARY KEY AUTOINCREMENT, oid VARCHAR(255), created_at VARCHAR(255), updated_at VARCHAR(255), updated_by VARCHAR(255), last_sync VARCHAR(255),
    name VARCHAR(255),
    track_description TEXT,
    color VARCHAR(255),
    sequence_number INTEGER
);
CREATE UNIQUE INDEX index_tracks_on_oid ON tracks (oid);

CREATE TABLE maps (
    pk INTEGER PRIMARY KEY AUTOINCREMENT, oid VARCHAR(255), created_at VARCHAR(255), updated_at VARCHAR(255), updated_by VARCHAR(255), last_sync VARCHAR(255),
    name VARCHAR(255),
    map_type VARCHAR(255),
    tile_package_url VARCHAR(255),
    image_updated_at VARCHAR(255)
);
CREATE UNIQUE INDEX index_maps_on_oid ON maps (oid);

CREATE TABLE map_settings (
    pk INTEGER PRIMARY KEY AUTOINCREMENT, oid VARCHAR(255), created_at VARCHAR(255), updated_at VARCHAR(255), updated_by VARCHAR(255), last_sync VARCHAR(255),
    map_oid VARCHAR(255),
    name VARCHAR(255),
    value VARCHAR(255)
);
CREATE UNIQUE INDEX index_map_settings_on_oid ON map_settings (oid);

CREATE TABLE locations (
    pk INTEGER PRIMARY KEY AUTOINCREMENT, oid VARCHAR(255), created_at VARCHAR(255), updated_at VARCHAR(255), updated_by VARCHAR(255), last_sync VARCHAR(255),
    name VARCHAR(255),
    location_description TEXT,
    map_oid VARCHAR(255),
    coordinates VARCHAR(255),
    latitude REAL,
    longitude REAL,
    address VARCHAR(255),
    address2 VARCHAR(255),
    city VARCHAR(255),
    state VARCHAR(255),
    zipcode VARCHAR(255),
    country VARCHAR(255)
);
CREATE UNIQUE INDEX index_locations_on_oid ON locations (oid);

CREATE TABLE activities (
    pk INTEGER PRIMARY KEY AUTOINCREMENT, oid VARCHAR(255), created_at VARCHAR(255), updated_at VARCHAR(255), updated_by VARCHAR(255), last_sync VARCHAR(255),
    name VARCHAR(255),
    activity_description TEXT,
    activity_code VARCHAR(255),
    location_name VARCHAR(255),
    location_oid VARCHAR(255),
    start_datetime VARCHAR(255),
    end_datetime VARCHAR(255),
    is_all_day INTEGER DEFAULT 0,
    track_oid VARCHAR(255),
    parent_activity_oid VARCHAR(255),
    child_sort_order INTEGER,
    custom_one VARCHAR(255),
    custom_two VARCHAR(255),
    custom_three VARCHAR(255),
    custom_four VARCHAR(255),
    custom_five VARCHAR(255),
    icon_name VARCHAR(255),
    external_ref VARCHAR(255)
);
CREATE UNIQUE INDEX index_activities_on_oid ON activities (oid);

CREATE TABLE people (
    pk INTEGER PRIMARY KEY AUTOINCREMENT, oid VARCHAR(255), created_at VARCHAR(255), updated_at VARCHAR(255), updated_by VARCHAR(255), last_sync VARCHAR(255),
    first_name VARCHAR(255),
    last_name VARCHAR(255),
    suffix VARCHAR(255),
    display_name VARCHAR(255),
    job_title VARCHAR(255),
    organization_name VARCHAR(255),
    bio TEXT,
    display_email VARCHAR(255),
    phone_work VARCHAR(255),
    website VARCHAR(255),
    twitter_url VARCHAR(255),
    avatar_url VARCHAR(255),
    address VARCHAR(255),
    address2 VARCHAR(255),
    city VARCHAR(255),
    state VARCHAR(255),
    zipcode VARCHAR(255),
    country VARCHAR(255)
);
CREATE UNIQUE INDEX index_people_on_oid ON people (oid);

-- Join of activities and people (Session.getRelatedObjectsForTable("presenters"), md_join_tables).
CREATE TABLE presenters (
    pk INTEGER PRIMARY KEY AUTOINCREMENT, oid VARCHAR(255), created_at VARCHAR(255), updated_at VARCHAR(255), updated_by VARCHAR(255), last_sync VARCHAR(255),
    activity_oid VARCHAR(255),
    person_oid VARCHAR(255),
    role VARCHAR(255),
    sequence_number INTEGER
);
CREATE UNIQUE INDEX index_presenters_on_oid ON presenters (oid);

CREATE TABLE related_activities (
    pk INTEGER PRIMARY KEY AUTOINCREMENT, oid VARCHAR(255), created_at VARCHAR(255), updated_at VARCHAR(255), updated_by VARCHAR(255), last_sync VARCHAR(255),
    activity_oid VARCHAR(255),
    related_activity_oid VARCHAR(255)
);
CREATE UNIQUE INDEX index_related_activities_on_oid ON related_activities (oid);

CREATE TABLE sponsorship_levels (
    pk INTEGER PRIMARY KEY AUTOINCREMENT, oid VARCHAR(255), created_at VARCHAR(255), updated_at VARCHAR(255), updated_by VARCHAR(255), last_sync VARCHAR(255),
    name VARCHAR(255),
    position INTEGER
);
CREATE UNIQUE INDEX index_sponsorship_levels_on_oid ON sponsorship_levels (oid);

CREATE TABLE organizations (
    pk INTEGER PRIMARY KEY AUTOINCREMENT, oid VARCHAR(255), created_at VARCHAR(255), updated_at VARCHAR(255), updated_by VARCHAR(255), last_sync VARCHAR(255),
    organization_name VARCHAR(255),
    organization_description TEXT,
    location_name VARCHAR(255),
    location_oid VARCHAR(255),
    sponsorship_level_oid VARCHAR(255),
    is_sponsor INTEGER DEFAULT 0,
    website VARCHAR(255),
    display_email VARCHAR(255),
    phone_work VARCHAR(255),
    lead_retrieval_survey_oid varchar(255)
);
CREATE UNIQUE INDEX index_organizations_on_oid ON organizations (oid);

CREATE TABLE assets (
    pk INTEGER PRIMARY KEY AUTOINCREMENT, oid VARCHAR(255), created_at VARCHAR(255), updated_at VARCHAR(255), updated_by VARCHAR(255), last_sync VARCHAR(255),
    entity_table_name VARCHAR(255),
    entity_record_oid VARCHAR(255),
    name VARCHAR(255),
    asset_type VARCHAR(255),
    caption VARCHAR(255),
    asset_url VARCHAR(255),
    asset_path VARCHAR(255),
    original_asset_size INTEGER
);
CREATE UNIQUE INDEX index_assets_on_oid ON assets (oid);

CREATE TABLE tags (
    pk INTEGER PRIMARY KEY AUTOINCREMENT, oid VARCHAR(255), created_at VARCHAR(255), updated_at VARCHAR(255), updated_by VARCHAR(255), last_sync VARCHAR(255),
    name VARCHAR(255),
    tag_type VARCHAR(255)
);
CREATE UNIQUE INDEX index_tags_on_oid ON tags (oid);

CREATE TABLE taggings (
    pk INTEGER PRIMARY KEY AUTOINCREMENT, oid VARCHAR(255), created_at VARCHAR(255), updated_at VARCHAR(255), updated_by VARCHAR(255), last_sync VARCHAR(255),
    entity_table_name VARCHAR(255),
    entity_record_oid VARCHAR(255),
    tag_oid VARCHAR(255)
);
CREATE UNIQUE INDEX index_taggings_on_oid ON taggings (oid);

CREATE TABLE list_templates (
    pk INTEGER PRIMARY KEY AUTOINCREMENT, oid VARCHAR(255), created_at VARCHAR(255), updated_at VARCHAR(255), updated_by VARCHAR(255), last_sync VARCHAR(255),
    list_name VARCHAR(255),
    list_level INTEGER,
    javascript_template TEXT,
    bind_variables TEXT
);
CREATE UNIQUE INDEX index_list_templates_on_oid ON list_templates (oid);

CREATE TABLE custom_list_items (
    pk INTEGER PRIMARY KEY AUTOINCREMENT, oid VARCHAR(255), created_at VARCHAR(255), updated_at VARCHAR(255), updated_by VARCHAR(255), last_sync VARCHAR(255),
    list_name VARCHAR(255),
    sort_index INTEGER,
    name VARCHAR(255),
    description TEXT,
    url VARCHAR(255),
    icon_name VARCHAR(255)
);
CREATE UNIQUE INDEX index_custom_list_items_on_oid ON custom_list_items (oid);

CREATE TABLE group_restrictions (
    pk INTEGER PRIMARY KEY AUTOINCREMENT, oid VARCHAR(255), created_at VARCHAR(255), updated_at VARCHAR(255), updated_by VARCHAR(255), last_sync VARCHAR(255),
    group_oid VARCHAR(255),
    entity_table_name VARCHAR(255),
    entity_record_oid VARCHAR(255)
);
CREATE UNIQUE INDEX index_group_restrictions_on_oid ON group_restrictions (oid);
-- Added by migrations/native/0000000001_index_group_restrictions.sql.
CREATE INDEX index_group_restrictions_on_entity ON group_restrictions (entity_table_name, entity_record_oid);

CREATE TABLE entity_policies (
    pk INTEGER PRIMARY KEY AUTOINCREMENT, oid VARCHAR(255), created_at VARCHAR(255), updated_at VARCHAR(255), updated_by VARCHAR(255), last_sync VARCHAR(255),
    policy_type VARCHAR(255),
    parameters TEXT
);
CREATE UNIQUE INDEX index_entity_policies_on_oid ON entity_policies (oid);

CREATE TABLE entity_policy_memberships (
    pk INTEGER PRIMARY KEY AUTOINCREMENT, oid VARCHAR(255), created_at VARCHAR(255), updated_at VARCHAR(255), updated_by VARCHAR(255), last_sync VARCHAR(255),
    entity_policy_oid VARCHAR(255),
    entity_type VARCHAR(255),
    entity_oid VARCHAR(255)
);
CREATE UNIQUE INDEX index_entity_policy_memberships_on_oid ON entity_policy_memberships (oid);

CREATE TABLE surveys (
    pk INTEGER PRIMARY KEY AUTOINCREMENT, oid VARCHAR(255), created_at VARCHAR(255), updated_at VARCHAR(255), updated_by VARCHAR(255), last_sync VARCHAR(255),
    name VARCHAR(255),
    survey_description TEXT,
    survey_url VARCHAR(255)
);
CREATE UNIQUE INDEX index_surveys_on_oid ON surveys (oid);

CREATE TABLE banners (
    pk INTEGER PRIMARY KEY AUTOINCREMENT, oid VARCHAR(255), created_at VARCHAR(255), updated_at VARCHAR(255), updated_by VARCHAR(255), last_sync VARCHAR(255),
    name VARCHAR(255),
    image_url VARCHAR(255),
    url VARCHAR(255),
    sequence_number INTEGER
);
CREATE UNIQUE INDEX index_banners_on_oid ON banners (oid);

CREATE TABLE beacon_triggers (
    pk INTEGER PRIMARY KEY AUTOINCREMENT, oid VARCHAR(255), created_at VARCHAR(255), updated_at VARCHAR(255), updated_by VARCHAR(255), last_sync VARCHAR(255),
    name VARCHAR(255),
    uuid VARCHAR(255),
    major INTEGER,
    minor INTEGER,
    message TEXT,
    url VARCHAR(255)
);
CREATE UNIQUE INDEX index_beacon_triggers_on_oid ON beacon_triggers (oid);

CREATE TABLE translations (
    pk INTEGER PRIMARY KEY AUTOINCREMENT, oid VARCHAR(255), created_at VARCHAR(255), updated_at VARCHAR(255), updated_by VARCHAR(255), last_sync VARCHAR(255),
    locale VARCHAR(255),
    name VARCHAR(255),
    value TEXT
);
CREATE UNIQUE INDEX index_translations_on_oid ON translations (oid);

CREATE TABLE feed_items (
    pk INTEGER PRIMARY KEY AUTOINCREMENT, oid VARCHAR(255), created_at VARCHAR(255), updated_at VARCHAR(255), updated_by VARCHAR(255), last_sync VARCHAR(255),
    object_type VARCHAR(255),
    verb VARCHAR(255),
    actor TEXT,
    object TEXT,
    content TEXT,
    image_url VARCHAR(255),
    link VARCHAR(255),
    published VARCHAR(255),
    feed_filter VARCHAR(255),
    likes_count INTEGER DEFAULT 0,
    likes_includes_you INTEGER DEFAULT 0,
    comments_count INTEGER DEFAULT 0,
    flag_includes_you INTEGER DEFAULT 0
);
CREATE UNIQUE INDEX index_feed_items_on_oid ON feed_items (oid);

-- User data: rows of the signed-in user, wiped by LogOutCleanupManager at logout.

CREATE TABLE attendees (
    pk INTEGER PRIMARY KEY AUTOINCREMENT, oid VARCHAR(255), created_at VARCHAR(255), updated_at VARCHAR(255), updated_by VARCHAR(255), last_sync VARCHAR(255),
    contact_id VARCHAR(255),
    ident VARCHAR(255),
    first_name VARCHAR(255),
    last_name VARCHAR(255),
    suffix VARCHAR(255),
    display_name VARCHAR(255),
    job_title VARCHAR(255),
    organization_name VARCHAR(255),
    display_email VARCHAR(255),
    phone_mobile VARCHAR(255),
    phone_work VARCHAR(255),
    phone_other VARCHAR(255),
    phone_other_type VARCHAR(255),
    bio TEXT,
    website VARCHAR(255),
    website2 VARCHAR(255),
    compass_url VARCHAR(255),
    avatar_url VARCHAR(255),
    is_public INTEGER DEFAULT 1,
    address VARCHAR(255),
    address2 VARCHAR(255),
    city VARCHAR(255),
    state VARCHAR(255),
    zipcode VARCHAR(255),
    country VARCHAR(255),
    custom_fields_search_data TEXT,
    visible_on_attendee_list boolean DEFAULT 't',
    sort_index varchar(255)
);
CREATE UNIQUE INDEX index_attendees_on_oid ON attendees (oid);

CREATE TABLE contacts (
    pk INTEGER PRIMARY KEY AUTOINCREMENT, oid VARCHAR(255), created_at VARCHAR(255), updated_at VARCHAR(255), updated_by VARCHAR(255), last_sync VARCHAR(255),
    contact_id VARCHAR(255),
    ident VARCHAR(255),
    first_name VARCHAR(255),
    last_name VARCHAR(255),
    suffix VARCHAR(255),
    display_name VARCHAR(255),
    job_title VARCHAR(255),
    organization_name VARCHAR(255),
    display_email VARCHAR(255),
    account_email VARCHAR(255),
    phone_mobile VARCHAR(255),
    phone_work VARCHAR(255),
    phone_other VARCHAR(255),
    phone_other_type VARCHAR(255),
    bio TEXT,
    website VARCHAR(255),
    website2 VARCHAR(255),
    twitter_url VARCHAR(255),
    compass_url VARCHAR(255),
    avatar_url VARCHAR(255),
    is_public INTEGER DEFAULT 0,
    address VARCHAR(255),
    address2 VARCHAR(255),
    city VARCHAR(255),
    state VARCHAR(255),
    zipcode VARCHAR(255),
    country VARCHAR(255),
    custom_fields_search_data TEXT,
    is_saved INTEGER DEFAULT 0,
    source VARCHAR(255),
    status VARCHAR(255),
    shared_or_received VARCHAR(255),
    is_linkedin_connection INTEGER DEFAULT 0
);
CREATE UNIQUE INDEX index_contacts_on_oid ON contacts (oid);

CREATE TABLE user_groups (
    pk INTEGER PRIMARY KEY AUTOINCREMENT, oid VARCHAR(255), created_at VARCHAR(255), updated_at VARCHAR(255), updated_by VARCHAR(255), last_sync VARCHAR(255),
    name VARCHAR(255)
);
CREATE UNIQUE INDEX index_user_groups_on_oid ON user_groups (oid);

CREATE TABLE schedule_items (
    pk INTEGER PRIMARY KEY AUTOINCREMENT, oid VARCHAR(255), created_at VARCHAR(255), updated_at VARCHAR(255), updated_by VARCHAR(255), last_sync VARCHAR(255),
    name VARCHAR(255),
    entity_table_name VARCHAR(255),
    entity_record_oid VARCHAR(255),
    start_datetime VARCHAR(255),
    end_datetime VARCHAR(255),
    latitude VARCHAR(255),
    location VARCHAR(255),
    longitude VARCHAR(255),
    note TEXT,
    is_user_updated INTEGER DEFAULT 0,
    is_all_day INTEGER DEFAULT 0,
    is_editable INTEGER DEFAULT 0,
    organizer VARCHAR(255),
    status VARCHAR(255)
);
CREATE UNIQUE INDEX index_schedule_items_on_oid ON schedule_items (oid);
-- Added by migrations/event/0000000001_index_schedule_items.sql.
CREATE INDEX index_schedule_items_on_entity ON schedule_items (entity_table_name, entity_record_oid);

CREATE TABLE schedule_item_invitees (
    pk INTEGER PRIMARY KEY AUTOINCREMENT, oid VARCHAR(255), created_at VARCHAR(255), updated_at VARCHAR(255), updated_by VARCHAR(255), last_sync VARCHAR(255),
    schedule_item_oid VARCHAR(255),
    ident VARCHAR(255),
    state VARCHAR(255)
);
CREATE UNIQUE INDEX index_schedule_item_invitees_on_oid ON schedule_item_invitees (oid);

CREATE TABLE ratings (
    pk INTEGER PRIMARY KEY AUTOINCREMENT, oid VARCHAR(255), created_at VARCHAR(255), updated_at VARCHAR(255), updated_by VARCHAR(255), last_sync VARCHAR(255),
    entity_table_name VARCHAR(255),
    entity_record_oid VARCHAR(255),
    rating INTEGER
);
CREATE UNIQUE INDEX index_ratings_on_oid ON ratings (oid);

CREATE TABLE bookmarks (
    pk INTEGER PRIMARY KEY AUTOINCREMENT, oid VARCHAR(255), created_at VARCHAR(255), updated_at VARCHAR(255), updated_by VARCHAR(255), last_sync VARCHAR(255),
    entity_table_name VARCHAR(255),
    entity_record_oid VARCHAR(255),
    status VARCHAR(255)
);
CREATE UNIQUE INDEX index_bookmarks_on_oid ON bookmarks (oid);

-- Check-ins, notes and photos (CompassItem.ShareType CHECKIN, NOTE, PHOTO).
CREATE TABLE compass_items (
    pk INTEGER PRIMARY KEY AUTOINCREMENT, oid VARCHAR(255), created_at VARCHAR(255), updated_at VARCHAR(255), updated_by VARCHAR(255), last_sync VARCHAR(255),
    entity_table_name VARCHAR(255),
    entity_record_oid VARCHAR(255),
    share_type VARCHAR(255),
    status VARCHAR(255),
    message TEXT,
    is_public INTEGER DEFAULT 0,
    asset_url VARCHAR(255),
    asset_path VARCHAR(255),
    asset_thumb_url VARCHAR(255)
);
CREATE UNIQUE INDEX index_compass_items_on_oid ON compass_items (oid);

CREATE TABLE reminders (
    pk INTEGER PRIMARY KEY AUTOINCREMENT, oid VARCHAR(255), created_at VARCHAR(255), updated_at VARCHAR(255), updated_by VARCHAR(255), last_sync VARCHAR(255),
    entity_table_name VARCHAR(255),
    entity_record_oid VARCHAR(255),
    title VARCHAR(255),
    message TEXT,
    remind_at VARCHAR(255)
);
CREATE UNIQUE INDEX index_reminders_on_oid ON reminders (oid);

CREATE TABLE social_connections (
    pk INTEGER PRIMARY KEY AUTOINCREMENT, oid VARCHAR(255), created_at VARCHAR(255), updated_at VARCHAR(255), updated_by VARCHAR(255), last_sync VARCHAR(255),
    network VARCHAR(255),
    username VARCHAR(255),
    profile_url VARCHAR(255)
);
CREATE UNIQUE INDEX index_social_connections_on_oid ON social_connections (oid);

-- Notification and EventNotification rows (NotificationSync).
CREATE TABLE notifications (
    pk INTEGER PRIMARY KEY AUTOINCREMENT, oid VARCHAR(255), created_at VARCHAR(255), updated_at VARCHAR(255), updated_by VARCHAR(255), last_sync VARCHAR(255),
    title VARCHAR(255),
    message TEXT,
    url VARCHAR(255),
    notification_state VARCHAR(255),
    received_at VARCHAR(255)
);
CREATE UNIQUE INDEX index_notifications_on_oid ON notifications (oid);

CREATE TABLE deleted_items (
    pk INTEGER PRIMARY KEY AUTOINCREMENT, oid VARCHAR(255), created_at VARCHAR(255), updated_at VARCHAR(255), updated_by VARCHAR(255), last_sync VARCHAR(255),
    entity_table_name VARCHAR(255),
    entity_record_oid VARCHAR(255)
);
CREATE UNIQUE INDEX index_deleted_items_on_oid ON deleted_items (oid);

-- Travel data (AttachmentsContentProvider): kind "flight" or "lodging", data the JSON of its fields.
CREATE TABLE attachments (
    pk INTEGER PRIMARY KEY AUTOINCREMENT, oid VARCHAR(255), created_at VARCHAR(255), updated_at VARCHAR(255), updated_by VARCHAR(255), last_sync VARCHAR(255),
    kind VARCHAR(255),
    name VARCHAR(255),
    data TEXT
);
CREATE UNIQUE INDEX index_attachments_on_oid ON attachments (oid);

-- Views.

-- The schedule ("activity-tracks" list): each activity with its track, location, scheduled flag
-- and main image.
CREATE VIEW a_v_activity_tracks AS
SELECT a.pk AS pk,
       a.oid AS oid,
       a.name AS activity_name,
       a.activity_description AS activity_description,
       a.activity_code AS activity_code,
       a.start_datetime AS start_datetime,
       a.end_datetime AS end_datetime,
       a.is_all_day AS is_all_day,
       a.parent_activity_oid AS parent_activity_oid,
       a.child_sort_order AS child_sort_order,
       a.icon_name AS icon_name,
       a.location_oid AS location_oid,
       COALESCE(l.name, a.location_name) AS location_name,
       a.track_oid AS track_oid,
       t.name AS track_name,
       t.color AS track_color,
       t.sequence_number AS track_sequence_number,
       EXISTS (SELECT 1 FROM schedule_items si
               WHERE si.entity_table_name = 'activities' AND si.entity_record_oid = a.oid
                 AND (si.status IS NULL OR si.status != 'deleted')) AS is_scheduled,
       (SELECT s.asset_url FROM assets s
        WHERE s.entity_table_name = 'activities' AND s.entity_record_oid = a.oid AND s.asset_type = 'IMAGE_MAIN'
        LIMIT 1) AS asset_url,
       (SELECT s.asset_path FROM assets s
        WHERE s.entity_table_name = 'activities' AND s.entity_record_oid = a.oid AND s.asset_type = 'IMAGE_MAIN'
        LIMIT 1) AS asset_path
FROM activities a
LEFT OUTER JOIN tracks t ON a.track_oid = t.oid
LEFT OUTER JOIN locations l ON a.location_oid = l.oid;

-- My schedule: one row per schedule item and invitee (my_invitation_ident, my_invitation_state),
-- one row with NULL invitation columns for an item without invitees
-- (ScheduleItem.findAllNonDeclinedScheduleItems).
CREATE VIEW a_v_my_schedule_activity_tracks AS
SELECT si.pk AS pk,
       si.oid AS oid,
       si.name AS name,
       COALESCE(a.name, si.name) AS activity_name,
       si.entity_table_name AS entity_table_name,
       si.entity_record_oid AS entity_record_oid,
       si.start_datetime AS start_datetime,
       si.end_datetime AS end_datetime,
       si.is_all_day AS is_all_day,
       si.location AS location,
       COALESCE(l.name, a.location_name, si.location) AS location_name,
       si.note AS note,
       si.status AS status,
       si.organizer AS organizer,
       si.is_editable AS is_editable,
       a.track_oid AS track_oid,
       t.name AS track_name,
       t.color AS track_color,
       inv.ident AS my_invitation_ident,
       inv.state AS my_invitation_state
FROM schedule_items si
LEFT OUTER JOIN activities a ON si.entity_table_name = 'activities' AND a.oid = si.entity_record_oid
LEFT OUTER JOIN tracks t ON a.track_oid = t.oid
LEFT OUTER JOIN locations l ON a.location_oid = l.oid
LEFT OUTER JOIN schedule_item_invitees inv ON inv.schedule_item_oid = si.oid;

-- Activities at a location (ItemsAtLocationModel).
CREATE VIEW v_all_activities AS
SELECT a.pk AS pk,
       a.oid AS oid,
       a.name AS activity_name,
       a.location_oid AS location_oid,
       a.start_datetime AS start_datetime,
       a.end_datetime AS end_datetime,
       (SELECT s.asset_path FROM assets s
        WHERE s.entity_table_name = 'activities' AND s.entity_record_oid = a.oid AND s.asset_type = 'IMAGE_MAIN'
        LIMIT 1) AS asset_path,
       (SELECT s.asset_url FROM assets s
        WHERE s.entity_table_name = 'activities' AND s.entity_record_oid = a.oid AND s.asset_type = 'IMAGE_MAIN'
        LIMIT 1) AS asset_url
FROM activities a;

-- Organizations at a location (ItemsAtLocationModel).
CREATE VIEW v_organizations AS
SELECT o.pk AS pk,
       o.oid AS oid,
       o.organization_name AS organization_name,
       o.location_oid AS location_oid,
       o.sponsorship_level_oid AS sponsorship_level_oid,
       o.is_sponsor AS is_sponsor,
       (SELECT s.asset_path FROM assets s
        WHERE s.entity_table_name = 'organizations' AND s.entity_record_oid = o.oid AND s.asset_type = 'IMAGE_MAIN'
        LIMIT 1) AS asset_path,
       (SELECT s.asset_url FROM assets s
        WHERE s.entity_table_name = 'organizations' AND s.entity_record_oid = o.oid AND s.asset_type = 'IMAGE_MAIN'
        LIMIT 1) AS asset_url
FROM organizations o;

-- Things placed on a map, in the row shape VMapLocation reads: locations, and the activities and
-- organizations at them.
CREATE VIEW v_location_items AS
SELECT l.name AS entity_name, 'locations' AS entity_table_name, l.oid AS entity_record_oid,
       l.oid AS location_oid, l.name AS location_name, l.map_oid AS map_oid, l.coordinates AS coordinates,
       l.latitude AS latitude, l.longitude AS longitude, NULL AS start_datetime, NULL AS end_datetime
FROM locations l
UNION ALL
SELECT a.name, 'activities', a.oid, l.oid, l.name, l.map_oid, l.coordinates, l.latitude, l.longitude,
       a.start_datetime, a.end_datetime
FROM activities a JOIN locations l ON a.location_oid = l.oid
UNION ALL
SELECT o.organization_name, 'organizations', o.oid, l.oid, l.name, l.map_oid, l.coordinates, l.latitude,
       l.longitude, NULL, NULL
FROM organizations o JOIN locations l ON o.location_oid = l.oid;
