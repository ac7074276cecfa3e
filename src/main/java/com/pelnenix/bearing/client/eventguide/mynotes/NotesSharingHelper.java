/*
 * Builds the subject and the HTML body of an email that exports a user's notes for one event. The
 * body opens with a paragraph that links to the event's online guide page. It then appends a
 * separator and a paragraph for each note, in list order, holding the entity name, a localized
 * last-updated timestamp and the note text. Both methods return null when a required argument is
 * null.
 */
package com.pelnenix.bearing.client.eventguide.mynotes;

import android.content.Context;
import android.net.Uri;

import com.pelnenix.bearing.R;
import com.pelnenix.bearing.client.ApplicationDelegate;
import com.pelnenix.bearing.client.eventguide.mynotes.model.MyNote;
import com.pelnenix.bearing.client.global.service.CompassUriBuilder;
import com.pelnenix.bearing.client.model.CompassItem;
import com.pelnenix.bearing.client.model.Event;

import java.text.DateFormat;
import java.util.List;

public class NotesSharingHelper {

    public String getEmailSubject(Event event) {
        if (event == null)
            return null;

        return ApplicationDelegate.getContext().getString(R.string.my_notes_from_eventname, event.getName());
    }

    public String getEmailBody(Event event, List<MyNote> notes) {
        if (event == null || notes == null)
            return null;

        Context context = ApplicationDelegate.getContext();
        String eventShortName = event.getShortName();
        String eventUrl = buildUrl("https", CompassUriBuilder.getOnlineEventGuideBaseUrl(), String.format("/%s", eventShortName));
        StringBuilder builder = new StringBuilder();
        builder.append("<p>").append(context.getString(R.string.my_notes_have_taken_at)).append(" ");
        builder.append(String.format("<a href=\"%s\">%s</a>", eventUrl, event.getName())).append(".");
        builder.append("<br><br>").append(eventUrl).append("</p>");

        for (int i = 0; i < notes.size(); i++) {
            MyNote note = notes.get(i);
            CompassItem compassItem = note.getCompassItem();
            String entityOid = compassItem.getEntityRecordOid();
            String entityTableName = compassItem.getEntityTableName();
            CompassItem.TableNameProvider tableNameProvider = CompassItem.TableNameProvider.providerFor(entityTableName);
            // Newlines become <br> so that notes with several lines keep their breaks in the HTML
            // body.
            String noteText = compassItem.getMessage().replace("\n", "<br>");
            String updatedAt = DateFormat.getDateTimeInstance().format(compassItem.getUpdatedAt());
            String lastUpdated = String.format(context.getString(R.string.my_notes_last_updated), updatedAt);
            String entityName = note.getName();

            builder.append(context.getString(R.string.my_notes_export_separator)).append("<p>");

            // Contacts, and table names that have no provider, get their name as plain text with
            // no link. Otherwise the link path is /<short name>/<singular table name>/<record
            // oid>. The table name must not be null, since equals is called on it.
            if (entityTableName.equals("contacts") || tableNameProvider == null ) { // link is not supported
                builder.append(entityName);
                builder.append("<br>").append(lastUpdated).append("<br><br>").append(noteText).append("</p>");
            } else {
                String tableName = tableNameProvider.getSingularForm();
                String entityquotEventURL = buildUrl("https", CompassUriBuilder.getOnlineEventGuideBaseUrl(), String.format("/%s/%s/%s", eventShortName, tableName, entityOid));
                builder.append(String.format("<a href=\"%s\">%s</a>", entityquotEventURL, entityName));
                builder.append("<br>").append(lastUpdated).append("<br><br>").append(noteText).append("<br><br>").append(entityquotEventURL).append("</p>");
            }
        }

        return builder.toString();
    }

    private String buildUrl(String scheme, String host, String path) {
        Uri.Builder builder = new Uri.Builder();
        builder.scheme(scheme);
        builder.encodedAuthority(host);
        builder.path(path);
        return builder.build().toString();
    }
}
