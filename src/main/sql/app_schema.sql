-- Schema of the app database (databases/tumbleweed.sqlite3 in the assets), made by the build.
-- Every row table starts with the base columns of SyncObject. Dates are text
-- "yyyy-MM-dd HH:mm:ss.SSS" in UTC; event days are "yyyy-MM-dd". Booleans are 0/1 integers.

CREATE TABLE app_settings (
    pk INTEGER PRIMARY KEY AUTOINCREMENT, oid VARCHAR(255), created_at VARCHAR(255), updated_at VARCHAR(255), updated_by VARCHAR(255), last_sync VARCHAR(255),
    attribute_name VARCHAR(255),
    attribute_value TEXT,
    is_user_setting INTEGER
);
CREATE UNIQUE INDEX index_app_settings_on_oid ON app_settings (oid);

CREATE TABLE users (
    pk INTEGER PRIMARY KEY AUTOINCREMENT, oid VARCHAR(255), created_at VARCHAR(255), updated_at VARCHAR(255), updated_by VARCHAR(255), last_sync VARCHAR(255),
    event_oid VARCHAR(255),
    access_token VARCHAR(255),
    user_json TEXT,
    last_user_json TEXT,
    associated_events TEXT,
    ident VARCHAR(255)
);
CREATE UNIQUE INDEX index_users_on_oid ON users (oid);

CREATE TABLE events (
    pk INTEGER PRIMARY KEY AUTOINCREMENT, oid VARCHAR(255), created_at VARCHAR(255), updated_at VARCHAR(255), updated_by VARCHAR(255), last_sync VARCHAR(255),
    name VARCHAR(255),
    short_name VARCHAR(255),
    start_date VARCHAR(255),
    end_date VARCHAR(255),
    time_zone VARCHAR(255),
    locality VARCHAR(255),
    icon_url VARCHAR(255),
    event_type VARCHAR(255),
    directory_info_url VARCHAR(255),
    database_url VARCHAR(255),
    event_secret VARCHAR(255),
    features TEXT,
    compliance_features TEXT,
    is_downloaded INTEGER DEFAULT 0,
    is_hidden INTEGER DEFAULT 0,
    is_preview INTEGER DEFAULT 0,
    is_private INTEGER DEFAULT 0,
    invite_only INTEGER DEFAULT 0,
    published INTEGER DEFAULT 1,
    checkin_enabled INTEGER DEFAULT 0,
    session_scheduling_enabled INTEGER DEFAULT 0,
    game_settings_url VARCHAR(255),
    last_update VARCHAR(255)
);
CREATE UNIQUE INDEX index_events_on_oid ON events (oid);

CREATE TABLE opened_events (
    pk INTEGER PRIMARY KEY AUTOINCREMENT, oid VARCHAR(255), created_at VARCHAR(255), updated_at VARCHAR(255), updated_by VARCHAR(255), last_sync VARCHAR(255),
    event_json TEXT
);
CREATE UNIQUE INDEX index_opened_events_on_oid ON opened_events (oid);
