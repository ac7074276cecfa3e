/*
 * Fills recycled attendee rows from JSONObject items of the data source. It reads the display
 * name, job title, organization and avatar URL with optString, so a missing field shows as empty
 * text. Pictures load through the shared ListBitmapHandler as ListLoadables.
 */
package com.pelnenix.bearing.client.eventguide.controller;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.pelnenix.app0V0rELgfuM.R;
import com.pelnenix.bearing.client.global.controller.list.ADataSourceAdapter;
import com.pelnenix.bearing.client.util.resource.handler.ListBitmapHandler;
import com.pelnenix.bearing.client.util.resource.loadable.ListLoadable;
import com.pelnenix.view.RoundedLoadableImageView;

import org.json.JSONObject;

/**
 * Draws the attendee rows of an attendee list model (rows are JSONObjects, see
 * InvitationListModel): picture, name in the attendee order, job and organization.
 */
public class AttendeeListAdapter extends ADataSourceAdapter {

    private final Context context;
    private final ListBitmapHandler bitmapHandler;

    public AttendeeListAdapter(Context context, ListBitmapHandler bitmapHandler) {
        this.context = context;
        this.bitmapHandler = bitmapHandler;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A recycled row is reused as it is, so every view below is set on each call, to clear the
        // previous attendee's values.
        View view = convertView != null ? convertView
                : LayoutInflater.from(context).inflate(R.layout.list_item_attendee, parent, false);
        Object item = getItem(position);
        // Any item that is not a JSONObject, including null, is drawn as an empty object, so every
        // text comes out "".
        JSONObject attendee = item instanceof JSONObject ? (JSONObject) item : new JSONObject();
        ((TextView) view.findViewById(R.id.attendee_name)).setText(attendee.optString("ordered_display_name"));
        String job = attendee.optString("job_title");
        // The subtitle joins the two with ", " only when both are present: job "Editor" and
        // organization "Press" give "Editor, Press"; only "Editor" gives "Editor"; neither gives
        // "".
        String organization = attendee.optString("organization_name");
        ((TextView) view.findViewById(R.id.attendee_subtitle)).setText(TextUtils.isEmpty(job) || TextUtils.isEmpty(organization)
                ? job + organization : job + ", " + organization);
        RoundedLoadableImageView avatar = (RoundedLoadableImageView) view.findViewById(R.id.attendee_avatar);
        // Set on every bind, before load, because a recycled row may come without it.
        avatar.setBitmapHandler(bitmapHandler);
        String avatarUrl = attendee.optString("avatar_url");
        // With no URL the view gets a null loadable and then the default round avatar; the
        // resource is set after load, so it is the last image assigned.
        avatar.load(TextUtils.isEmpty(avatarUrl) ? null : new ListLoadable(avatarUrl));
        if (TextUtils.isEmpty(avatarUrl)) {
            avatar.setImageResource(com.pelnenix.bearing.R.drawable.default_avatar_round);
        }
        return view;
    }
}
