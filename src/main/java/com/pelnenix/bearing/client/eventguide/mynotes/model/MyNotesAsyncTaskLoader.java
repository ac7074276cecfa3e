/*
 * Loads, on a background thread, the shared items of note type whose status is not deleted, with
 * the most recently updated first. It pairs each one with the display name of the entity it is
 * attached to. The result is kept in a field, so a restarted loader hands back the cached list at
 * once and reloads only when content changed or nothing was loaded yet.
 */
package com.pelnenix.bearing.client.eventguide.mynotes.model;

import android.content.Context;
import android.support.v4.content.AsyncTaskLoader;

import com.pelnenix.bearing.client.model.CompassItem;
import com.pelnenix.bearing.client.socialsharing.SocialSharingHandler;

import java.util.ArrayList;
import java.util.List;

public class MyNotesAsyncTaskLoader extends AsyncTaskLoader<List<MyNote>> {

    List<MyNote> data;

    public MyNotesAsyncTaskLoader(Context context) {
        super(context);
    }

    @Override public List<MyNote> loadInBackground() {
        StringBuilder whereBuilder = new StringBuilder();
        whereBuilder.append("share_type").append(" = ? ");
        // Status may be NULL, and SQL's != never matches NULL, so the OR branch keeps items that
        // have no status.
        whereBuilder.append(" AND ").append(" ( ").append("status").append(" != ? ");
        whereBuilder.append(" OR ").append("status").append(" IS NULL ").append(")");
        Class<CompassItem> compassItemClass = CompassItem.class;
        String orderBy = String.format("%s DESC", "updated_at");
        String[] whereArgs = new String[] { CompassItem.ShareType.NOTE.name(), CompassItem.Status.deleted.name() };
        List<CompassItem> compassItems = CompassItem.findByCriteria(compassItemClass, whereBuilder.toString(), whereArgs, orderBy);
        data = new ArrayList<>();

        for (CompassItem compassItem : compassItems) {
            String entityTable = compassItem.getEntityTableName();
            String entityOid = compassItem.getEntityRecordOid();
            String name = SocialSharingHandler.getSharedItemName(entityTable, entityOid);
            MyNote myNote = new MyNote(compassItem, name);
            data.add(myNote);
        }

        return data;
    }

    @Override protected void onStartLoading() {
        if (data != null)
            deliverResult(data);

        // Cached data is delivered first. A fresh load then runs only if a content change was
        // flagged or nothing has been loaded.
        if (takeContentChanged() || data == null)
            forceLoad();
    }    
}
