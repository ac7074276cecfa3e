-- A small sample event for the schema in event_schema.sql: three event days, 2027-01-12 to
-- 2027-01-14, times in UTC text "yyyy-MM-dd HH:mm:ss.SSS" (the event's time zone is meant to be
-- UTC or Europe/London, where the stored dates read the same). Every row was last written by the
-- hub ("S") at 2026-12-01 09:00:00.000.
-- Dated rows: activities, schedule_items and attachments (event days), maps.image_updated_at,
-- feed_items.published, notifications.received_at, event_settings lastDownSyncUTC, and
-- created_at, updated_at and last_sync on every row.

-- Settings.

INSERT INTO event_settings (oid, created_at, updated_at, updated_by, last_sync, attribute_name, attribute_value, is_user_setting) VALUES
('set-attendee-order', '2026-12-01 09:00:00.000', '2026-12-01 09:00:00.000', 'S', '2026-12-01 09:00:00.000', 'attendeeOrder', 'last_name', 0),
('set-attendee-sort', '2026-12-01 09:00:00.000', '2026-12-01 09:00:00.000', 'S', '2026-12-01 09:00:00.000', 'last_attendee_sort_method', 'last_name', 0),
('set-last-down-sync', '2026-12-01 09:00:00.000', '2026-12-01 09:00:00.000', 'S', '2026-12-01 09:00:00.000', 'lastDownSyncUTC', '2026-12-01 09:00:00.000', 0);

-- Theme: colours only, keyed by the colour resource names the app reads through ResourceProxy.

INSERT INTO themes (oid, created_at, updated_at, updated_by, last_sync, theme_json) VALUES
('theme-sample', '2026-12-01 09:00:00.000', '2026-12-01 09:00:00.000', 'S', '2026-12-01 09:00:00.000',
'{"theme":{"images":{},"colors":{"event_icons_tint":{"rgb":"#2E7D32"},"nav_bar_text":{"rgb":"#FFFFFF"},"app_button_color":{"rgb":"#2E7D32"},"app_button_text_color":{"rgb":"#FFFFFF"},"cc_dark_grey":{"rgb":"#263238"},"cc_medium_grey":{"rgb":"#607D8B"},"cc_medium_light_grey":{"rgb":"#B0BEC5"},"cc_light_grey":{"rgb":"#ECEFF1"},"cc_inbox_message_text_new":{"rgb":"#1B5E20"},"cc_inbox_message_text_old":{"rgb":"#78909C"},"map_popup_gradient_start":{"rgb":"#E8F5E9"},"map_popup_gradient_end":{"rgb":"#FFFFFF"}}}}');

-- Event guide home: one launch button per screen. icon_name names the R.string "ic_<icon_name>".

INSERT INTO launch_items (oid, created_at, updated_at, updated_by, last_sync, name, display_name, url, sequence_number, icon_name, auth_required, app_url) VALUES
('li-schedule', '2026-12-01 09:00:00.000', '2026-12-01 09:00:00.000', 'S', '2026-12-01 09:00:00.000', 'schedule', 'Schedule', 'nx://schedule', 1, 'schedule', 0, NULL),
('li-my-schedule', '2026-12-01 09:00:00.000', '2026-12-01 09:00:00.000', 'S', '2026-12-01 09:00:00.000', 'my_schedule', 'My Schedule', 'nx://mySchedule', 2, 'my_schedule', 0, NULL),
('li-attendees', '2026-12-01 09:00:00.000', '2026-12-01 09:00:00.000', 'S', '2026-12-01 09:00:00.000', 'attendees', 'Attendees', 'nx://attendees', 4, 'attendees', 0, NULL),
('li-contacts', '2026-12-01 09:00:00.000', '2026-12-01 09:00:00.000', 'S', '2026-12-01 09:00:00.000', 'contacts', 'My Contacts', 'nx://contacts', 5, 'contacts', 0, NULL),
('li-messages', '2026-12-01 09:00:00.000', '2026-12-01 09:00:00.000', 'S', '2026-12-01 09:00:00.000', 'messages', 'Messages', 'nx://messages', 6, 'messages', 0, NULL),
('li-my-notes', '2026-12-01 09:00:00.000', '2026-12-01 09:00:00.000', 'S', '2026-12-01 09:00:00.000', 'my_notes', 'My Notes', 'nx://myNotes', 7, 'my_notes', 0, NULL),
('li-map', '2026-12-01 09:00:00.000', '2026-12-01 09:00:00.000', 'S', '2026-12-01 09:00:00.000', 'maps', 'Venue Map', 'nx://detail?tableName=maps&oid=map-venue', 8, 'maps', 0, NULL),
('li-sponsors', '2026-12-01 09:00:00.000', '2026-12-01 09:00:00.000', 'S', '2026-12-01 09:00:00.000', 'sponsors', 'Sponsors', 'nx://sponsors', 9, 'sponsors', 0, NULL),
('li-travel', '2026-12-01 09:00:00.000', '2026-12-01 09:00:00.000', 'S', '2026-12-01 09:00:00.000', 'travel_data', 'My Travel', 'nx://travelData', 10, 'travel_data', 0, NULL),
('li-game', '2026-12-01 09:00:00.000', '2026-12-01 09:00:00.000', 'S', '2026-12-01 09:00:00.000', 'game', 'Game', 'nx://game', 11, 'game', 0, NULL);

-- Tracks, the venue map and its locations.

INSERT INTO tracks (oid, created_at, updated_at, updated_by, last_sync, name, track_description, color, sequence_number) VALUES
('trk-main', '2026-12-01 09:00:00.000', '2026-12-01 09:00:00.000', 'S', '2026-12-01 09:00:00.000', 'Main Stage', 'Keynotes and panels for everyone.', '#1565C0', 1),
('trk-workshops', '2026-12-01 09:00:00.000', '2026-12-01 09:00:00.000', 'S', '2026-12-01 09:00:00.000', 'Workshops', 'Hands-on sessions in small groups.', '#2E7D32', 2),
('trk-networking', '2026-12-01 09:00:00.000', '2026-12-01 09:00:00.000', 'S', '2026-12-01 09:00:00.000', 'Networking', 'Meals, breaks and the exhibition.', '#EF6C00', 3);

INSERT INTO maps (oid, created_at, updated_at, updated_by, last_sync, name, map_type, tile_package_url, image_updated_at) VALUES
('map-venue', '2026-12-01 09:00:00.000', '2026-12-01 09:00:00.000', 'S', '2026-12-01 09:00:00.000', 'Venue', 'IMAGE', 'https://events.eventservice.example/maps/map-venue/tiles.zip', '2026-12-01 09:00:00.000');

INSERT INTO map_settings (oid, created_at, updated_at, updated_by, last_sync, map_oid, name, value) VALUES
('ms-venue-width', '2026-12-01 09:00:00.000', '2026-12-01 09:00:00.000', 'S', '2026-12-01 09:00:00.000', 'map-venue', 'map.width', '2048'),
('ms-venue-height', '2026-12-01 09:00:00.000', '2026-12-01 09:00:00.000', 'S', '2026-12-01 09:00:00.000', 'map-venue', 'map.height', '1536'),
('ms-venue-tile', '2026-12-01 09:00:00.000', '2026-12-01 09:00:00.000', 'S', '2026-12-01 09:00:00.000', 'map-venue', 'map.tileSideLength', '256');

-- coordinates: "left,top,right,bottom" in map image pixels.
INSERT INTO locations (oid, created_at, updated_at, updated_by, last_sync, name, location_description, map_oid, coordinates, latitude, longitude) VALUES
('loc-hall-a', '2026-12-01 09:00:00.000', '2026-12-01 09:00:00.000', 'S', '2026-12-01 09:00:00.000', 'Hall A', 'Main stage, ground floor.', 'map-venue', '128,128,896,768', NULL, NULL),
('loc-hall-b', '2026-12-01 09:00:00.000', '2026-12-01 09:00:00.000', 'S', '2026-12-01 09:00:00.000', 'Hall B', 'Exhibition and catering, ground floor.', 'map-venue', '1024,128,1920,768', NULL, NULL),
('loc-room-1', '2026-12-01 09:00:00.000', '2026-12-01 09:00:00.000', 'S', '2026-12-01 09:00:00.000', 'Room 1', 'Workshop room, first floor.', 'map-venue', '128,896,896,1408', NULL, NULL),
('loc-room-2', '2026-12-01 09:00:00.000', '2026-12-01 09:00:00.000', 'S', '2026-12-01 09:00:00.000', 'Room 2', 'Workshop room, first floor.', 'map-venue', '1024,896,1920,1408', NULL, NULL);

-- Sessions over the three event days.

INSERT INTO activities (oid, created_at, updated_at, updated_by, last_sync, name, activity_description, activity_code, location_name, location_oid, start_datetime, end_datetime, is_all_day, track_oid, parent_activity_oid, child_sort_order, icon_name) VALUES
('act-keynote', '2026-12-01 09:00:00.000', '2026-12-01 09:00:00.000', 'S', '2026-12-01 09:00:00.000', 'Opening Keynote', 'Welcome and the plan for the three days.', 'K1', NULL, 'loc-hall-a', '2027-01-12 09:00:00.000', '2027-01-12 10:00:00.000', 0, 'trk-main', NULL, NULL, NULL),
('act-workshop-maps', '2026-12-01 09:00:00.000', '2026-12-01 09:00:00.000', 'S', '2026-12-01 09:00:00.000', 'Workshop: Mapping the Venue', 'Draw and publish an indoor map.', 'W1', NULL, 'loc-room-1', '2027-01-12 10:30:00.000', '2027-01-12 12:00:00.000', 0, 'trk-workshops', NULL, NULL, NULL),
('act-workshop-data', '2026-12-01 09:00:00.000', '2026-12-01 09:00:00.000', 'S', '2026-12-01 09:00:00.000', 'Workshop: Data on the Go', 'Keep event data in step offline.', 'W2', NULL, 'loc-room-2', '2027-01-12 10:30:00.000', '2027-01-12 12:00:00.000', 0, 'trk-workshops', NULL, NULL, NULL),
('act-lunch', '2026-12-01 09:00:00.000', '2026-12-01 09:00:00.000', 'S', '2026-12-01 09:00:00.000', 'Lunch', 'Served in Hall B.', NULL, NULL, 'loc-hall-b', '2027-01-12 12:00:00.000', '2027-01-12 13:00:00.000', 0, 'trk-networking', NULL, NULL, NULL),
('act-speaker-briefing', '2026-12-01 09:00:00.000', '2026-12-01 09:00:00.000', 'S', '2026-12-01 09:00:00.000', 'Speaker Briefing', 'For speakers only.', NULL, NULL, 'loc-room-1', '2027-01-13 08:00:00.000', '2027-01-13 08:30:00.000', 0, NULL, NULL, NULL, NULL),
('act-panel', '2026-12-01 09:00:00.000', '2026-12-01 09:00:00.000', 'S', '2026-12-01 09:00:00.000', 'Panel: Events of Tomorrow', '<p>Three organisers compare notes, chaired by <a href="nx://detail?tableName=people&amp;oid=per-ada">Ada Example</a>.</p>', 'P1', NULL, 'loc-hall-a', '2027-01-13 14:00:00.000', '2027-01-13 15:30:00.000', 0, 'trk-main', NULL, NULL, NULL),
('act-panel-qa', '2026-12-01 09:00:00.000', '2026-12-01 09:00:00.000', 'S', '2026-12-01 09:00:00.000', 'Panel Q&A', 'Questions from the floor.', NULL, NULL, 'loc-hall-a', '2027-01-13 15:00:00.000', '2027-01-13 15:30:00.000', 0, 'trk-main', 'act-panel', 1, NULL),
('act-exhibition', '2026-12-01 09:00:00.000', '2026-12-01 09:00:00.000', 'S', '2026-12-01 09:00:00.000', 'Exhibition Hall Open', 'Meet the sponsors all day.', NULL, NULL, 'loc-hall-b', '2027-01-14 09:00:00.000', '2027-01-14 17:00:00.000', 1, 'trk-networking', NULL, NULL, NULL),
('act-closing', '2026-12-01 09:00:00.000', '2026-12-01 09:00:00.000', 'S', '2026-12-01 09:00:00.000', 'Closing Remarks', 'Thanks and farewell.', 'K2', NULL, 'loc-hall-a', '2027-01-14 16:00:00.000', '2027-01-14 17:00:00.000', 0, 'trk-main', NULL, NULL, NULL);

INSERT INTO people (oid, created_at, updated_at, updated_by, last_sync, first_name, last_name, display_name, job_title, organization_name, bio, display_email) VALUES
('per-ada', '2026-12-01 09:00:00.000', '2026-12-01 09:00:00.000', 'S', '2026-12-01 09:00:00.000', 'Ada', 'Example', NULL, 'Programme Chair', 'Sample Events Ltd', 'Ada plans the programme.', 'ada@events.example'),
('per-ben', '2026-12-01 09:00:00.000', '2026-12-01 09:00:00.000', 'S', '2026-12-01 09:00:00.000', 'Ben', 'Sample', NULL, 'Cartographer', 'Venue Maps Co', 'Ben draws indoor maps.', NULL),
('per-chloe', '2026-12-01 09:00:00.000', '2026-12-01 09:00:00.000', 'S', '2026-12-01 09:00:00.000', 'Chloe', 'Placeholder', NULL, 'Engineer', 'Offline First Inc', 'Chloe works on offline data.', NULL);

INSERT INTO presenters (oid, created_at, updated_at, updated_by, last_sync, activity_oid, person_oid, role, sequence_number) VALUES
('pre-keynote-ada', '2026-12-01 09:00:00.000', '2026-12-01 09:00:00.000', 'S', '2026-12-01 09:00:00.000', 'act-keynote', 'per-ada', 'Speaker', 1),
('pre-maps-ben', '2026-12-01 09:00:00.000', '2026-12-01 09:00:00.000', 'S', '2026-12-01 09:00:00.000', 'act-workshop-maps', 'per-ben', 'Speaker', 1),
('pre-data-chloe', '2026-12-01 09:00:00.000', '2026-12-01 09:00:00.000', 'S', '2026-12-01 09:00:00.000', 'act-workshop-data', 'per-chloe', 'Speaker', 1),
('pre-panel-ada', '2026-12-01 09:00:00.000', '2026-12-01 09:00:00.000', 'S', '2026-12-01 09:00:00.000', 'act-panel', 'per-ada', 'Moderator', 1),
('pre-panel-ben', '2026-12-01 09:00:00.000', '2026-12-01 09:00:00.000', 'S', '2026-12-01 09:00:00.000', 'act-panel', 'per-ben', 'Panellist', 2),
('pre-panel-chloe', '2026-12-01 09:00:00.000', '2026-12-01 09:00:00.000', 'S', '2026-12-01 09:00:00.000', 'act-panel', 'per-chloe', 'Panellist', 3);

INSERT INTO related_activities (oid, created_at, updated_at, updated_by, last_sync, activity_oid, related_activity_oid) VALUES
('rel-maps-data', '2026-12-01 09:00:00.000', '2026-12-01 09:00:00.000', 'S', '2026-12-01 09:00:00.000', 'act-workshop-maps', 'act-workshop-data');

INSERT INTO tags (oid, created_at, updated_at, updated_by, last_sync, name, tag_type) VALUES
('tag-beginner', '2026-12-01 09:00:00.000', '2026-12-01 09:00:00.000', 'S', '2026-12-01 09:00:00.000', 'Beginner', 'level'),
('tag-advanced', '2026-12-01 09:00:00.000', '2026-12-01 09:00:00.000', 'S', '2026-12-01 09:00:00.000', 'Advanced', 'level'),
('tag-maps', '2026-12-01 09:00:00.000', '2026-12-01 09:00:00.000', 'S', '2026-12-01 09:00:00.000', 'Maps', 'topic');

INSERT INTO taggings (oid, created_at, updated_at, updated_by, last_sync, entity_table_name, entity_record_oid, tag_oid) VALUES
('tgg-keynote-beginner', '2026-12-01 09:00:00.000', '2026-12-01 09:00:00.000', 'S', '2026-12-01 09:00:00.000', 'activities', 'act-keynote', 'tag-beginner'),
('tgg-maps-beginner', '2026-12-01 09:00:00.000', '2026-12-01 09:00:00.000', 'S', '2026-12-01 09:00:00.000', 'activities', 'act-workshop-maps', 'tag-beginner'),
('tgg-maps-maps', '2026-12-01 09:00:00.000', '2026-12-01 09:00:00.000', 'S', '2026-12-01 09:00:00.000', 'activities', 'act-workshop-maps', 'tag-maps'),
('tgg-data-advanced', '2026-12-01 09:00:00.000', '2026-12-01 09:00:00.000', 'S', '2026-12-01 09:00:00.000', 'activities', 'act-workshop-data', 'tag-advanced');

-- Sponsors.

INSERT INTO sponsorship_levels (oid, created_at, updated_at, updated_by, last_sync, name, position) VALUES
('lvl-gold', '2026-12-01 09:00:00.000', '2026-12-01 09:00:00.000', 'S', '2026-12-01 09:00:00.000', 'Gold', 1),
('lvl-silver', '2026-12-01 09:00:00.000', '2026-12-01 09:00:00.000', 'S', '2026-12-01 09:00:00.000', 'Silver', 2);

INSERT INTO organizations (oid, created_at, updated_at, updated_by, last_sync, organization_name, organization_description, location_name, location_oid, sponsorship_level_oid, is_sponsor, website) VALUES
('org-venue-maps', '2026-12-01 09:00:00.000', '2026-12-01 09:00:00.000', 'S', '2026-12-01 09:00:00.000', 'Venue Maps Co', 'Indoor maps for any building.', 'Stand 1', 'loc-hall-b', 'lvl-gold', 1, 'https://maps.example'),
('org-offline-first', '2026-12-01 09:00:00.000', '2026-12-01 09:00:00.000', 'S', '2026-12-01 09:00:00.000', 'Offline First Inc', 'Apps that work without a network.', 'Stand 2', 'loc-hall-b', 'lvl-silver', 1, 'https://offline.example'),
('org-sample-events', '2026-12-01 09:00:00.000', '2026-12-01 09:00:00.000', 'S', '2026-12-01 09:00:00.000', 'Sample Events Ltd', 'The organiser.', NULL, 'loc-hall-a', NULL, 0, 'https://events.example'),
('org-speaker-lounge', '2026-12-01 09:00:00.000', '2026-12-01 09:00:00.000', 'S', '2026-12-01 09:00:00.000', 'Speaker Lounge Partners', 'Hosts the speakers'' lounge.', 'Speakers'' Lounge', NULL, NULL, 1, 'https://lounge.example');

-- Lists: a custom list (nx://customList?listName=useful_info) and a two-level list
-- (nx://multiLevelList?listName=sponsors_by_level): the levels, then a level's sponsors.

INSERT INTO custom_list_items (oid, created_at, updated_at, updated_by, last_sync, list_name, sort_index, name, description, url, icon_name) VALUES
('cli-cloakroom', '2026-12-01 09:00:00.000', '2026-12-01 09:00:00.000', 'S', '2026-12-01 09:00:00.000', 'useful_info', 2, 'Cloakroom', '<p>Next to the entrance of <a href="nx://detail?tableName=maps&amp;oid=map-venue">Hall B</a>.</p>', NULL, NULL),
('cli-wifi', '2026-12-01 09:00:00.000', '2026-12-01 09:00:00.000', 'S', '2026-12-01 09:00:00.000', 'useful_info', 1, 'Wi-Fi', 'Network "Summit", the password is on your badge.', NULL, NULL),
('cli-map', '2026-12-01 09:00:00.000', '2026-12-01 09:00:00.000', 'S', '2026-12-01 09:00:00.000', 'useful_info', 3, 'Venue Map', NULL, 'nx://detail?tableName=maps&oid=map-venue', NULL);

INSERT INTO list_templates (oid, created_at, updated_at, updated_by, last_sync, list_name, list_level, javascript_template, bind_variables) VALUES
('ltp-sponsors-1', '2026-12-01 09:00:00.000', '2026-12-01 09:00:00.000', 'S', '2026-12-01 09:00:00.000', 'sponsors_by_level', 1,
'({title: ''Sponsors by Level'', table: ''sponsorship_levels'', query: "SELECT oid AS level_oid, name FROM sponsorship_levels ORDER BY position"})', NULL),
('ltp-sponsors-2', '2026-12-01 09:00:00.000', '2026-12-01 09:00:00.000', 'S', '2026-12-01 09:00:00.000', 'sponsors_by_level', 2,
'({title: name + '' Sponsors'', table: ''organizations'', query: "SELECT oid, organization_name AS name, location_name AS description FROM organizations WHERE sponsorship_level_oid = ? ORDER BY organization_name", args: [level_oid]})', 'level_oid');

-- Visibility and session rules. The speaker briefing and the lounge sponsor are only for the
-- speakers' group, which the sample data gives no user (user_groups is empty), so they stay hidden.

INSERT INTO group_restrictions (oid, created_at, updated_at, updated_by, last_sync, group_oid, entity_table_name, entity_record_oid) VALUES
('grr-briefing-speakers', '2026-12-01 09:00:00.000', '2026-12-01 09:00:00.000', 'S', '2026-12-01 09:00:00.000', 'grp-speakers', 'activities', 'act-speaker-briefing'),
('grr-lounge-speakers', '2026-12-01 09:00:00.000', '2026-12-01 09:00:00.000', 'S', '2026-12-01 09:00:00.000', 'grp-speakers', 'organizations', 'org-speaker-lounge');

INSERT INTO entity_policies (oid, created_at, updated_at, updated_by, last_sync, policy_type, parameters) VALUES
('pol-keynote-required', '2026-12-01 09:00:00.000', '2026-12-01 09:00:00.000', 'S', '2026-12-01 09:00:00.000', 'https://platform.example/v1/policies/types/required_session/v1', '{}'),
('pol-one-workshop', '2026-12-01 09:00:00.000', '2026-12-01 09:00:00.000', 'S', '2026-12-01 09:00:00.000', 'https://platform.example/v1/policies/types/associated_session/v1', '{"minimum":0,"maximum":1}');

INSERT INTO entity_policy_memberships (oid, created_at, updated_at, updated_by, last_sync, entity_policy_oid, entity_type, entity_oid) VALUES
('epm-keynote', '2026-12-01 09:00:00.000', '2026-12-01 09:00:00.000', 'S', '2026-12-01 09:00:00.000', 'pol-keynote-required', 'activities', 'act-keynote'),
('epm-workshop-maps', '2026-12-01 09:00:00.000', '2026-12-01 09:00:00.000', 'S', '2026-12-01 09:00:00.000', 'pol-one-workshop', 'activities', 'act-workshop-maps'),
('epm-workshop-data', '2026-12-01 09:00:00.000', '2026-12-01 09:00:00.000', 'S', '2026-12-01 09:00:00.000', 'pol-one-workshop', 'activities', 'act-workshop-data');

-- Activity feed.

INSERT INTO feed_items (oid, created_at, updated_at, updated_by, last_sync, object_type, verb, actor, object, content, published, likes_count, comments_count) VALUES
('feed-welcome', '2026-12-01 09:00:00.000', '2026-12-01 09:00:00.000', 'S', '2026-12-01 09:00:00.000', 'note', 'post', '{"displayName":"Sample Events Ltd"}', '{"objectType":"note","content":"Welcome! The programme is now online."}', 'Welcome! The programme is now online.', '2026-12-01 09:00:00.000', 2, 0),
('feed-map', '2026-12-01 09:00:00.000', '2026-12-01 09:00:00.000', 'S', '2026-12-01 09:00:00.000', 'note', 'post', '{"displayName":"Ben Sample"}', '{"objectType":"note","content":"The venue map is ready for download."}', 'The venue map is ready for download.', '2026-12-01 09:00:00.000', 0, 0);

-- User data of the sample attendee (wiped at logout, refilled by the user syncs).

INSERT INTO attendees (oid, created_at, updated_at, updated_by, last_sync, contact_id, ident, first_name, last_name, job_title, organization_name, display_email, is_public, city, country, visible_on_attendee_list, sort_index) VALUES
('att-ada', '2026-12-01 09:00:00.000', '2026-12-01 09:00:00.000', 'S', '2026-12-01 09:00:00.000', 'con-ada', 'ada.example', 'Ada', 'Example', 'Programme Chair', 'Sample Events Ltd', 'ada@events.example', 1, 'London', 'United Kingdom', 't', 'EXAMPLE ADA'),
('att-ben', '2026-12-01 09:00:00.000', '2026-12-01 09:00:00.000', 'S', '2026-12-01 09:00:00.000', 'con-ben', 'ben.sample', 'Ben', 'Sample', 'Cartographer', 'Venue Maps Co', 'ben@maps.example', 1, 'Leeds', 'United Kingdom', 't', 'SAMPLE BEN'),
('att-chloe', '2026-12-01 09:00:00.000', '2026-12-01 09:00:00.000', 'S', '2026-12-01 09:00:00.000', 'con-chloe', 'chloe.placeholder', 'Chloe', 'Placeholder', 'Engineer', 'Offline First Inc', 'chloe@offline.example', 1, 'Bristol', 'United Kingdom', 't', 'PLACEHOLDER CHLOE'),
('att-dev', '2026-12-01 09:00:00.000', '2026-12-01 09:00:00.000', 'S', '2026-12-01 09:00:00.000', 'con-dev', 'dev.tester', 'Dev', 'Tester', 'Attendee', 'Sample Events Ltd', 'dev@events.example', 1, 'London', 'United Kingdom', 't', 'TESTER DEV');

INSERT INTO contacts (oid, created_at, updated_at, updated_by, last_sync, ident, first_name, last_name, display_name, job_title, organization_name, display_email, is_public, is_saved, source, status, shared_or_received) VALUES
('con-ben', '2026-12-01 09:00:00.000', '2026-12-01 09:00:00.000', 'S', '2026-12-01 09:00:00.000', 'ben.sample', 'Ben', 'Sample', '', 'Cartographer', 'Venue Maps Co', 'ben@maps.example', 1, 0, NULL, 'accepted', 'received'),
('con-chloe', '2026-12-01 09:00:00.000', '2026-12-01 09:00:00.000', 'S', '2026-12-01 09:00:00.000', 'chloe.placeholder', 'Chloe', 'Placeholder', '', 'Engineer', 'Offline First Inc', 'chloe@offline.example', 0, 0, NULL, 'pending', 'received');

INSERT INTO schedule_items (oid, created_at, updated_at, updated_by, last_sync, name, entity_table_name, entity_record_oid, start_datetime, end_datetime, location, is_user_updated, is_all_day, is_editable, organizer, status) VALUES
('sch-keynote', '2026-12-01 09:00:00.000', '2026-12-01 09:00:00.000', 'S', '2026-12-01 09:00:00.000', 'Opening Keynote', 'activities', 'act-keynote', '2027-01-12 09:00:00.000', '2027-01-12 10:00:00.000', 'Hall A', 0, 0, 0, NULL, 'added');

INSERT INTO bookmarks (oid, created_at, updated_at, updated_by, last_sync, entity_table_name, entity_record_oid, status) VALUES
('bmk-panel', '2026-12-01 09:00:00.000', '2026-12-01 09:00:00.000', 'S', '2026-12-01 09:00:00.000', 'activities', 'act-panel', 'added');

INSERT INTO compass_items (oid, created_at, updated_at, updated_by, last_sync, entity_table_name, entity_record_oid, share_type, status, message, is_public) VALUES
('note-keynote', '2026-12-01 09:00:00.000', '2026-12-01 09:00:00.000', 'S', '2026-12-01 09:00:00.000', 'activities', 'act-keynote', 'NOTE', NULL, 'Ask about the workshop rules.', 0);

INSERT INTO notifications (oid, created_at, updated_at, updated_by, last_sync, title, message, url, notification_state, received_at) VALUES
('ntf-welcome', '2026-12-01 09:00:00.000', '2026-12-01 09:00:00.000', 'S', '2026-12-01 09:00:00.000', 'Welcome', 'Your event guide is ready.', 'nx://schedule', 'UNREAD', '2026-12-01 09:00:00.000');

INSERT INTO attachments (oid, created_at, updated_at, updated_by, last_sync, kind, name, data) VALUES
('trv-flight', '2026-12-01 09:00:00.000', '2026-12-01 09:00:00.000', 'S', '2026-12-01 09:00:00.000', 'flight', 'Flight SE 101',
'{"passenger_name":"Dev Tester","airline_name":"Sample Air","number":"SE 101","confirmation":"ABC123","departing_location":"Edinburgh","departing_datetime":"2027-01-11 08:15:00.000","arriving_location":"London","arriving_datetime":"2027-01-11 09:40:00.000","class":"Economy","seat":"12A","note":"Window seat"}'),
('trv-hotel', '2026-12-01 09:00:00.000', '2026-12-01 09:00:00.000', 'S', '2026-12-01 09:00:00.000', 'lodging', 'Sample Hotel',
'{"guest_name":"Dev Tester","confirmation":"HTL-42","lodging_name":"Sample Hotel","address":"1 Example Street, London","phone_number":"+44 20 0000 0000","check_in":"2027-01-11 15:00:00.000","check_out":"2027-01-15 11:00:00.000","room_type":"Single","roommate":""}');

-- Model metadata. model_class_base_name is the Java class of the rows (Session for activities).

INSERT INTO md_entities (oid, created_at, updated_at, updated_by, last_sync, db_table_name, model_class_base_name, singular_display_name, plural_display_name) VALUES
('mde-activities', '2026-12-01 09:00:00.000', '2026-12-01 09:00:00.000', 'S', '2026-12-01 09:00:00.000', 'activities', 'Session', 'Session', 'Sessions'),
('mde-assets', '2026-12-01 09:00:00.000', '2026-12-01 09:00:00.000', 'S', '2026-12-01 09:00:00.000', 'assets', 'Asset', 'Asset', 'Assets'),
('mde-attachments', '2026-12-01 09:00:00.000', '2026-12-01 09:00:00.000', 'S', '2026-12-01 09:00:00.000', 'attachments', 'Attachment', 'Travel Item', 'Travel Items'),
('mde-attendees', '2026-12-01 09:00:00.000', '2026-12-01 09:00:00.000', 'S', '2026-12-01 09:00:00.000', 'attendees', 'Attendee', 'Attendee', 'Attendees'),
('mde-banners', '2026-12-01 09:00:00.000', '2026-12-01 09:00:00.000', 'S', '2026-12-01 09:00:00.000', 'banners', 'Banner', 'Banner', 'Banners'),
('mde-beacon-triggers', '2026-12-01 09:00:00.000', '2026-12-01 09:00:00.000', 'S', '2026-12-01 09:00:00.000', 'beacon_triggers', 'BeaconTrigger', 'Beacon Trigger', 'Beacon Triggers'),
('mde-bookmarks', '2026-12-01 09:00:00.000', '2026-12-01 09:00:00.000', 'S', '2026-12-01 09:00:00.000', 'bookmarks', 'Bookmark', 'Bookmark', 'Bookmarks'),
('mde-compass-items', '2026-12-01 09:00:00.000', '2026-12-01 09:00:00.000', 'S', '2026-12-01 09:00:00.000', 'compass_items', 'CompassItem', 'Post', 'Posts'),
('mde-contacts', '2026-12-01 09:00:00.000', '2026-12-01 09:00:00.000', 'S', '2026-12-01 09:00:00.000', 'contacts', 'Contact', 'Contact', 'Contacts'),
('mde-custom-list-items', '2026-12-01 09:00:00.000', '2026-12-01 09:00:00.000', 'S', '2026-12-01 09:00:00.000', 'custom_list_items', 'CustomListItem', 'List Item', 'List Items'),
('mde-deleted-items', '2026-12-01 09:00:00.000', '2026-12-01 09:00:00.000', 'S', '2026-12-01 09:00:00.000', 'deleted_items', 'DeletedItem', 'Deleted Item', 'Deleted Items'),
('mde-entity-policies', '2026-12-01 09:00:00.000', '2026-12-01 09:00:00.000', 'S', '2026-12-01 09:00:00.000', 'entity_policies', 'EntityPolicy', 'Policy', 'Policies'),
('mde-entity-policy-memberships', '2026-12-01 09:00:00.000', '2026-12-01 09:00:00.000', 'S', '2026-12-01 09:00:00.000', 'entity_policy_memberships', 'EntityPolicyMembership', 'Policy Membership', 'Policy Memberships'),
('mde-event-settings', '2026-12-01 09:00:00.000', '2026-12-01 09:00:00.000', 'S', '2026-12-01 09:00:00.000', 'event_settings', 'EventSetting', 'Setting', 'Settings'),
('mde-feed-items', '2026-12-01 09:00:00.000', '2026-12-01 09:00:00.000', 'S', '2026-12-01 09:00:00.000', 'feed_items', 'FeedItem', 'Post', 'Posts'),
('mde-group-restrictions', '2026-12-01 09:00:00.000', '2026-12-01 09:00:00.000', 'S', '2026-12-01 09:00:00.000', 'group_restrictions', 'GroupRestriction', 'Group Restriction', 'Group Restrictions'),
('mde-launch-items', '2026-12-01 09:00:00.000', '2026-12-01 09:00:00.000', 'S', '2026-12-01 09:00:00.000', 'launch_items', 'LaunchItem', 'Launch Item', 'Launch Items'),
('mde-list-templates', '2026-12-01 09:00:00.000', '2026-12-01 09:00:00.000', 'S', '2026-12-01 09:00:00.000', 'list_templates', 'ListTemplate', 'List Template', 'List Templates'),
('mde-locations', '2026-12-01 09:00:00.000', '2026-12-01 09:00:00.000', 'S', '2026-12-01 09:00:00.000', 'locations', 'Location', 'Location', 'Locations'),
('mde-maps', '2026-12-01 09:00:00.000', '2026-12-01 09:00:00.000', 'S', '2026-12-01 09:00:00.000', 'maps', 'Map', 'Map', 'Maps'),
('mde-map-settings', '2026-12-01 09:00:00.000', '2026-12-01 09:00:00.000', 'S', '2026-12-01 09:00:00.000', 'map_settings', 'MapSetting', 'Map Setting', 'Map Settings'),
('mde-notifications', '2026-12-01 09:00:00.000', '2026-12-01 09:00:00.000', 'S', '2026-12-01 09:00:00.000', 'notifications', 'Notification', 'Notification', 'Notifications'),
('mde-organizations', '2026-12-01 09:00:00.000', '2026-12-01 09:00:00.000', 'S', '2026-12-01 09:00:00.000', 'organizations', 'Organization', 'Organization', 'Organizations'),
('mde-people', '2026-12-01 09:00:00.000', '2026-12-01 09:00:00.000', 'S', '2026-12-01 09:00:00.000', 'people', 'Person', 'Speaker', 'Speakers'),
('mde-presenters', '2026-12-01 09:00:00.000', '2026-12-01 09:00:00.000', 'S', '2026-12-01 09:00:00.000', 'presenters', 'Presenter', 'Presenter', 'Presenters'),
('mde-ratings', '2026-12-01 09:00:00.000', '2026-12-01 09:00:00.000', 'S', '2026-12-01 09:00:00.000', 'ratings', 'Rating', 'Rating', 'Ratings'),
('mde-related-activities', '2026-12-01 09:00:00.000', '2026-12-01 09:00:00.000', 'S', '2026-12-01 09:00:00.000', 'related_activities', 'RelatedActivity', 'Related Session', 'Related Sessions'),
('mde-reminders', '2026-12-01 09:00:00.000', '2026-12-01 09:00:00.000', 'S', '2026-12-01 09:00:00.000', 'reminders', 'Reminder', 'Reminder', 'Reminders'),
('mde-schedule-items', '2026-12-01 09:00:00.000', '2026-12-01 09:00:00.000', 'S', '2026-12-01 09:00:00.000', 'schedule_items', 'ScheduleItem', 'Schedule Item', 'Schedule Items'),
('mde-schedule-item-invitees', '2026-12-01 09:00:00.000', '2026-12-01 09:00:00.000', 'S', '2026-12-01 09:00:00.000', 'schedule_item_invitees', 'ScheduleItemInvitee', 'Invitee', 'Invitees'),
('mde-social-connections', '2026-12-01 09:00:00.000', '2026-12-01 09:00:00.000', 'S', '2026-12-01 09:00:00.000', 'social_connections', 'SocialConnection', 'Social Connection', 'Social Connections'),
('mde-sponsorship-levels', '2026-12-01 09:00:00.000', '2026-12-01 09:00:00.000', 'S', '2026-12-01 09:00:00.000', 'sponsorship_levels', 'SponsorshipLevel', 'Sponsorship Level', 'Sponsorship Levels'),
('mde-surveys', '2026-12-01 09:00:00.000', '2026-12-01 09:00:00.000', 'S', '2026-12-01 09:00:00.000', 'surveys', 'Survey', 'Survey', 'Surveys'),
('mde-tags', '2026-12-01 09:00:00.000', '2026-12-01 09:00:00.000', 'S', '2026-12-01 09:00:00.000', 'tags', 'Tag', 'Tag', 'Tags'),
('mde-taggings', '2026-12-01 09:00:00.000', '2026-12-01 09:00:00.000', 'S', '2026-12-01 09:00:00.000', 'taggings', 'Tagging', 'Tagging', 'Taggings'),
('mde-themes', '2026-12-01 09:00:00.000', '2026-12-01 09:00:00.000', 'S', '2026-12-01 09:00:00.000', 'themes', 'Theme', 'Theme', 'Themes'),
('mde-tracks', '2026-12-01 09:00:00.000', '2026-12-01 09:00:00.000', 'S', '2026-12-01 09:00:00.000', 'tracks', 'Track', 'Track', 'Tracks'),
('mde-translations', '2026-12-01 09:00:00.000', '2026-12-01 09:00:00.000', 'S', '2026-12-01 09:00:00.000', 'translations', 'Translation', 'Translation', 'Translations'),
('mde-user-groups', '2026-12-01 09:00:00.000', '2026-12-01 09:00:00.000', 'S', '2026-12-01 09:00:00.000', 'user_groups', 'UserGroup', 'Group', 'Groups');

INSERT INTO md_views (oid, created_at, updated_at, updated_by, last_sync, entity_table_name, view_name) VALUES
('mdv-activity-tracks', '2026-12-01 09:00:00.000', '2026-12-01 09:00:00.000', 'S', '2026-12-01 09:00:00.000', 'activities', 'a_v_activity_tracks'),
('mdv-my-schedule', '2026-12-01 09:00:00.000', '2026-12-01 09:00:00.000', 'S', '2026-12-01 09:00:00.000', 'schedule_items', 'a_v_my_schedule_activity_tracks'),
('mdv-all-activities', '2026-12-01 09:00:00.000', '2026-12-01 09:00:00.000', 'S', '2026-12-01 09:00:00.000', 'activities', 'v_all_activities'),
('mdv-organizations', '2026-12-01 09:00:00.000', '2026-12-01 09:00:00.000', 'S', '2026-12-01 09:00:00.000', 'organizations', 'v_organizations');

INSERT INTO md_entity_relationships (oid, created_at, updated_at, updated_by, last_sync, parent_entity_name, child_entity_name, foreign_key_name) VALUES
('mdr-track-activities', '2026-12-01 09:00:00.000', '2026-12-01 09:00:00.000', 'S', '2026-12-01 09:00:00.000', 'tracks', 'activities', 'track_oid'),
('mdr-location-activities', '2026-12-01 09:00:00.000', '2026-12-01 09:00:00.000', 'S', '2026-12-01 09:00:00.000', 'locations', 'activities', 'location_oid'),
('mdr-location-organizations', '2026-12-01 09:00:00.000', '2026-12-01 09:00:00.000', 'S', '2026-12-01 09:00:00.000', 'locations', 'organizations', 'location_oid'),
('mdr-map-locations', '2026-12-01 09:00:00.000', '2026-12-01 09:00:00.000', 'S', '2026-12-01 09:00:00.000', 'maps', 'locations', 'map_oid'),
('mdr-map-settings', '2026-12-01 09:00:00.000', '2026-12-01 09:00:00.000', 'S', '2026-12-01 09:00:00.000', 'maps', 'map_settings', 'map_oid'),
('mdr-level-organizations', '2026-12-01 09:00:00.000', '2026-12-01 09:00:00.000', 'S', '2026-12-01 09:00:00.000', 'sponsorship_levels', 'organizations', 'sponsorship_level_oid'),
('mdr-schedule-item-invitees', '2026-12-01 09:00:00.000', '2026-12-01 09:00:00.000', 'S', '2026-12-01 09:00:00.000', 'schedule_items', 'schedule_item_invitees', 'schedule_item_oid');

INSERT INTO md_join_tables (oid, created_at, updated_at, updated_by, last_sync, join_table_name, table_one_name, table_one_key, table_two_name, table_two_key) VALUES
('mdj-activity-people', '2026-12-01 09:00:00.000', '2026-12-01 09:00:00.000', 'S', '2026-12-01 09:00:00.000', 'presenters', 'activities', 'activity_oid', 'people', 'person_oid'),
('mdj-person-activities', '2026-12-01 09:00:00.000', '2026-12-01 09:00:00.000', 'S', '2026-12-01 09:00:00.000', 'presenters', 'people', 'person_oid', 'activities', 'activity_oid'),
('mdj-related-activities', '2026-12-01 09:00:00.000', '2026-12-01 09:00:00.000', 'S', '2026-12-01 09:00:00.000', 'related_activities', 'activities', 'activity_oid', 'activities', 'related_activity_oid');
