/*
 * Chooses one of two sources when the activity is created, based on the intent data's host. A
 * multi-level list uses a JavaScriptListQueryCursorModel over the list template, shown through a
 * PagedListAdapter that wraps ItemAdapter and loaded by PagedListLoader. Any other list uses a
 * CustomListModel shown directly by ItemAdapter and loaded by ModelLoader. Whether pagedAdapter is
 * non-null is the flag every loader callback tests to pick its path. bindVariables, filled from
 * the string extras, both feed the query and carry into the next level's URL when a row is tapped.
 */
package com.pelnenix.bearing.client.eventguide.customlist;

import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.text.Spanned;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.pelnenix.app0V0rELgfuM.R;
import com.pelnenix.bearing.client.eventguide.list.PagedListAdapter;
import com.pelnenix.bearing.client.eventguide.list.loader.CursorModel;
import com.pelnenix.bearing.client.eventguide.list.loader.ModelLoader;
import com.pelnenix.bearing.client.eventguide.list.loader.PagedListLoader;
import com.pelnenix.bearing.client.eventguide.list.multilevel.JavaScriptListQueryCursorModel;
import com.pelnenix.bearing.client.eventguide.model.CustomListModel;
import com.pelnenix.bearing.client.global.controller.list.ADataSourceAdapter;
import com.pelnenix.bearing.client.global.model.list.ISectionedModel;
import com.pelnenix.bearing.client.model.ListTemplate;
import com.pelnenix.bearing.client.navigation.NavigatorUrl;
import com.pelnenix.bearing.client.util.NXLink;
import com.pelnenix.bearing.client.util.NXLinkify;
import com.pelnenix.bearing.widget.GuideActivity;
import com.pelnenix.util.SafeLinkMovementMethod;

import org.json.JSONObject;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * A list of the event, either
 * <ul>
 * <li>nx://customList?listName=NAME: the custom list items of that name, in order; or</li>
 * <li>nx://multiLevelList?listName=NAME[&amp;listLevel=N][&amp;VARIABLE=VALUE...]: a level (1 by
 * default) of a multi-level list, the rows of that level's list template run with the other
 * parameters as its bind variables, in pages, under their section titles.</li>
 * </ul>
 * A tap opens the row's url. In a multi-level list a row without one opens the next level, with
 * this level's bind variables and the row's fields as that level's bind variables, or, on the
 * last level, the row's detail.
 */
public class CustomListActivity extends GuideActivity implements LoaderManager.LoaderCallbacks<CursorModel<?>>,
        AdapterView.OnItemClickListener {

    private static final String TAG = CustomListActivity.class.getSimpleName();

    /** The nx host of a multi-level list. */
    static final String MULTI_LEVEL_LIST_HOST = "multiLevelList";

    /**
     * Id of the single loader this activity starts.
     */
    private static final int LIST_LOADER_ID = 400;

    private final ItemAdapter itemAdapter = new ItemAdapter();
    /**
     * The string extras other than listName and listLevel. Their keys and values are copied into
     * each next-level URL built from this screen.
     */
    private final Map<String, Object> bindVariables = new HashMap<String, Object>();
    /**
     * Stays null when a multi-level template is missing; no loader is started then.
     */
    private CursorModel<?> model;
    /**
     * Non-null only for a multi-level list whose template was found; onItemClick uses it to tell
     * the two kinds of list apart.
     */
    private ListTemplate listTemplate;
    private PagedListAdapter pagedAdapter;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // With attachToRoot true, the returned view is the container itself, so the lookups below
        // search the whole container.
        View content = getLayoutInflater().inflate(R.layout.view_extras_list, (ViewGroup) findViewById(R.id.container), true);
        ListView list = (ListView) content.findViewById(android.R.id.list);
        TextView empty = (TextView) content.findViewById(android.R.id.empty);
        empty.setText(R.string.custom_list_empty);
        list.setEmptyView(empty);

        String listName = getIntent().getStringExtra("listName");
        Uri data = getIntent().getData();
        // Missing data or any other host falls through to a custom list of the given name.
        if (data != null && MULTI_LEVEL_LIST_HOST.equals(data.getHost())) {
            String listLevel = getIntent().getStringExtra("listLevel");
            // The level is kept as a string; an absent or empty listLevel extra becomes "1".
            listTemplate = ListTemplate.findByListName(listName, TextUtils.isEmpty(listLevel) ? "1" : listLevel);
            // On this early return no click listener or loader is set up, so the list stays on its
            // empty view.
            if (listTemplate == null) {
                // No such list: empty, as a custom list of an unknown name.
                setTitle(listName);
                list.setAdapter(itemAdapter);
                return;
            }
            Bundle extras = getIntent().getExtras();
            // Only String extras are taken. For example, extras listName=Talks, listLevel=2 and
            // room=A leave bindVariables as {room=A}.
            for (String key : extras.keySet()) {
                if (!"listName".equals(key) && !"listLevel".equals(key) && extras.get(key) instanceof String) {
                    bindVariables.put(key, extras.getString(key));
                }
            }
            JavaScriptListQueryCursorModel multiLevelModel = new JavaScriptListQueryCursorModel(listTemplate, bindVariables);
            model = multiLevelModel;
            // Uses the model's own title when it has one, otherwise the list name from the intent.
            setTitle(multiLevelModel.getListTitle() != null ? multiLevelModel.getListTitle() : listName);
            // Section headers are drawn from this layout, with their title placed in
            // list_header_title.
            pagedAdapter = new PagedListAdapter(this, itemAdapter, null, R.layout.list_item_expandable_event_extras_header,
                    R.id.list_header_title);
            pagedAdapter.setNotifyDataSetChanged(true);
            list.setAdapter(pagedAdapter);
        } else {
            Bundle parameters = new Bundle();
            parameters.putString("listName", listName);
            // The custom list model gets only the list name; any other extras are ignored on this
            // path.
            model = new CustomListModel(parameters);
            setTitle(listName);
            list.setAdapter(itemAdapter);
        }
        list.setOnItemClickListener(this);
        // A loader surviving a configuration change is reused rather than re-queried.
        getSupportLoaderManager().initLoader(LIST_LOADER_ID, null, this);
    }

    @Override
    public Loader<CursorModel<?>> onCreateLoader(int id, Bundle args) {
        // The loader type follows the same flag as the adapter, so paged data always reaches the
        // paged adapter.
        return pagedAdapter != null ? new PagedListLoader(this, model) : new ModelLoader(this, model);
    }

    @Override
    public void onLoadFinished(Loader<CursorModel<?>> loader, CursorModel<?> data) {
        if (pagedAdapter != null) {
            // The result is cast, so the model loaded for a multi-level list must implement
            // ISectionedModel.
            pagedAdapter.setSectionedModel((ISectionedModel) data);
        } else {
            itemAdapter.setModel(data);
        }
    }

    @Override
    public void onLoaderReset(Loader<CursorModel<?>> loader) {
        if (pagedAdapter != null) {
            pagedAdapter.setSectionedModel(null);
        } else {
            itemAdapter.setModel(null);
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        Object item = parent.getItemAtPosition(position);
        // Section headers and any other non-JSON rows ignore taps.
        if (!(item instanceof JSONObject)) {
            return;
        }
        JSONObject row = (JSONObject) item;
        // A row's own url always wins; only a row without one falls back to the next level or the
        // detail screen.
        String url = row.optString("url");
        if (TextUtils.isEmpty(url) && listTemplate != null) {
            if (listTemplate.hasMoreLevels()) {
                url = nextLevelUrl(row);
            } else {
                // With no table name there is no detail to open, and the tap does nothing.
                String table = ((JavaScriptListQueryCursorModel) model).getTableName();
                url = table == null ? null : NavigatorUrl.detailUrlWithTableNameAndOid(table, row.optString("oid"));
            }
        }
        // A custom list row without a url does nothing when tapped.
        if (!TextUtils.isEmpty(url)) {
            handleNavigation(url, null);
        }
    }

    /** @return the URL of the next level, bound to this level's variables and the row's fields */
    private String nextLevelUrl(JSONObject row) {
        // Only called after hasMoreLevels returned true, so a next template is expected.
        ListTemplate next = listTemplate.nextListTemplate();
        Uri.Builder builder = new Uri.Builder().scheme("nx").authority(MULTI_LEVEL_LIST_HOST)
                .appendQueryParameter("listName", next.getListName())
                .appendQueryParameter("listLevel", next.getListLevel());
        // Works on a copy so this screen's variables stay unchanged. Row fields override variables
        // of the same name: {room=A} with row {room=B, oid=7} gives room=B and oid=7.
        Map<String, Object> variables = new HashMap<String, Object>(bindVariables);
        for (Iterator<String> keys = row.keys(); keys.hasNext(); ) {
            String key = keys.next();
            // JSON null fields are skipped, so they neither override a variable nor become the
            // text "null"; other values are stringified by optString.
            if (!row.isNull(key)) {
                variables.put(key, row.optString(key));
            }
        }
        for (Map.Entry<String, Object> variable : variables.entrySet()) {
            // The order comes from a HashMap, so the query parameter order is unspecified; each
            // value is written with String.valueOf.
            builder.appendQueryParameter(variable.getKey(), String.valueOf(variable.getValue()));
        }
        return builder.build().toString();
    }

    /**
     * Shows a row's name and description.
     */
    private static class ItemAdapter extends ADataSourceAdapter {

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Recycled rows keep their old views, so every field below is reset on each bind.
            if (convertView == null) {
                convertView = LayoutInflater.from(parent.getContext()).inflate(android.R.layout.simple_list_item_2, parent, false);
            }
            // The cast requires every item of this adapter to be a JSONObject or null.
            JSONObject item = (JSONObject) getItem(position);
            // A null item shows empty name and description.
            String description = item == null ? "" : item.optString("description");
            ((TextView) convertView.findViewById(android.R.id.text1)).setText(item == null ? "" : item.optString("name"));
            TextView descriptionView = (TextView) convertView.findViewById(android.R.id.text2);
            // HTML of the event's data; a description with links takes taps on them, one without leaves them to the row
            NXLinkify.setDescription(description, descriptionView, parent.getContext());
            CharSequence text = descriptionView.getText();
            // Counts only NXLink spans in the text that setDescription produced; spans of other
            // types do not make the text tappable.
            boolean hasLinks = text instanceof Spanned && ((Spanned) text).getSpans(0, text.length(), NXLink.class).length > 0;
            // Set on every bind because a recycled row may carry the previous row's movement
            // method.
            descriptionView.setMovementMethod(hasLinks ? new SafeLinkMovementMethod() : null);
            // The row is hidden when the raw description is empty, whatever setDescription
            // produced.
            descriptionView.setVisibility(TextUtils.isEmpty(description) ? View.GONE : View.VISIBLE);
            return convertView;
        }
    }
}
