/*
 * Turns a list template script into an SQL query plus arguments, then runs that query for columns,
 * counts and pages. The factory evaluates the script in a fresh Rhino scope, with the bind
 * variables as globals, and copies title, table, query and args out of the resulting object. Any
 * failure is recorded in error rather than thrown. The later methods all wrap the stored query:
 * generateHasAssets adds LIMIT 0, totalResultsCount nests it inside SELECT COUNT(*), and
 * queryResults appends LIMIT/OFFSET arguments after the template's own. hasAssets stays false
 * until generateHasAssets runs.
 */
package com.pelnenix.bearing.client.eventguide.list.multilevel;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.text.TextUtils;

import com.pelnenix.bearing.client.model.ListTemplate;
import com.pelnenix.bearing.client.util.db.StorageManager;
import com.pelnenix.exception.DatabaseException;
import com.pelnenix.exception.JavascriptUndefinedException;
import com.pelnenix.util.CCLogger;
import com.pelnenix.util.JSONHelper;

import org.json.JSONObject;
import org.mozilla.javascript.Context;
import org.mozilla.javascript.NativeArray;
import org.mozilla.javascript.RhinoException;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.ScriptableObject;
import org.mozilla.javascript.Undefined;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

/**
 * The query of one level of a multi-level list. The level's JavaScript template
 * (list_templates.javascript_template) runs with each bind variable as a global variable, and its
 * value is an object with:
 * <ul>
 * <li>title: the list's title;</li>
 * <li>table: the table the rows come from, whose detail a row's oid opens;</li>
 * <li>query: an SQL SELECT with a row's fields as columns (oid, name, description, url,
 * sectionTitle, asset_url), "?" standing for each argument;</li>
 * <li>args: an array of the arguments' values (optional).</li>
 * </ul>
 * For example: <code>({title: 'Gold Sponsors', table: 'organizations', query: "SELECT oid,
 * organization_name AS name FROM organizations WHERE sponsorship_level_oid = ?", args: [level]})</code>.
 * A template that can't run, or names a variable that isn't bound, gives no query.
 */
public class JavaScriptListQueryCursor {

    private static final String TAG = JavaScriptListQueryCursor.class.getSimpleName();

    /**
     * Holds only the names whose values were present; a missing "query" entry is what queryResults
     * treats as having no query.
     */
    private final Map<String, Object> listParams = new HashMap<String, Object>();
    /**
     * Empty by default, so a template without args runs its query with no bound values.
     */
    private String[] queryArgs = new String[0];
    /**
     * Why no query was made; it appears only in the exception that queryResults throws.
     */
    private String error;
    private boolean hasAssets;

    /**
     * Runs the template with the bind variables.
     *
     * @return the level's query; without one, queryResults tells why
     */
    public static JavaScriptListQueryCursor createUsingListTemplateAndBindVariables(ListTemplate listTemplate,
            Map<String, Object> bindVariables) {
        JavaScriptListQueryCursor queryCursor = new JavaScriptListQueryCursor();
        String script = listTemplate == null ? null : listTemplate.getJavascriptTemplate();
        if (TextUtils.isEmpty(script)) {
            // A null template also ends up here, and string concatenation then writes "null" in
            // the message.
            queryCursor.error = "No JavaScript template in " + listTemplate;
            return queryCursor;
        }
        // enter binds a Rhino context to this thread; the exit in the finally block must always
        // pair with it.
        Context context = Context.enter();
        try {
            // Interpreted, since Android can't load the classes Rhino would compile.
            context.setOptimizationLevel(-1);
            // Sets up the JavaScript built-ins without Rhino's Java package objects, so the script
            // sees only those built-ins and the bound variables.
            Scriptable scope = context.initSafeStandardObjects();
            if (bindVariables != null) {
                for (Map.Entry<String, Object> variable : bindVariables.entrySet()) {
                    // Each Java value is wrapped with javaToJS so the script can read it as a
                    // global of that name.
                    ScriptableObject.putProperty(scope, variable.getKey(), Context.javaToJS(variable.getValue(), scope));
                }
            }
            // The result is the value of the script's last expression; the parentheses in the
            // class example make the object literal an expression rather than a block.
            Object value = context.evaluateString(scope, script, "list_template", 1, null);
            if (value instanceof Scriptable) {
                Scriptable params = (Scriptable) value;
                for (String name : new String[] {"title", "table", "query"}) {
                    Object param = ScriptableObject.getProperty(params, name);
                    // NOT_FOUND, null and undefined are all skipped, so a missing field is absent
                    // from listParams rather than stored as the text "undefined".
                    if (param != Scriptable.NOT_FOUND && param != null && !Undefined.isUndefined(param)) {
                        // Each value is converted with JavaScript's string rules, so a numeric
                        // title becomes its text.
                        queryCursor.listParams.put(name, Context.toString(param));
                    }
                }
                Object args = ScriptableObject.getProperty(params, "args");
                if (args instanceof NativeArray) {
                    NativeArray array = (NativeArray) args;
                    // The array length comes as a long and is narrowed to int for the Java array.
                    queryCursor.queryArgs = new String[(int) array.getLength()];
                    for (int i = 0; i < queryCursor.queryArgs.length; i++) {
                        // Each argument is bound as text: a script value of [3] gives the string
                        // "3".
                        queryCursor.queryArgs[i] = Context.toString(array.get(i, array));
                    }
                }
            } else {
                // A script whose value is a string or a number ends up here, and listParams stays
                // empty.
                queryCursor.error = "The JavaScript template's value is not an object: " + listTemplate;
            }
        } catch (RhinoException e) {
            // RhinoException covers syntax errors and script errors such as a ReferenceError for a
            // variable that was never bound.
            queryCursor.error = "The JavaScript template failed: " + e.getMessage();
            CCLogger.warn(TAG, "createUsingListTemplateAndBindVariables", queryCursor.error);
        } finally {
            Context.exit();
        }
        return queryCursor;
    }

    /** @return the list's title, table and query, by those names */
    public Map<String, Object> getListParams() {
        return listParams;
    }

    public String getTableName() {
        return (String) listParams.get("table");
    }

    private String getQuery() {
        return (String) listParams.get("query");
    }

    /** Finds out whether the rows have images (an asset_url column). */
    public void generateHasAssets() {
        hasAssets = false;
        if (getQuery() != null) {
            try {
                // LIMIT 0 runs the query for its column list only, so no rows are read.
                Cursor cursor = StorageManager.getInstance().getDatabaseQueryHelper()
                        .cursorForRawQuery(getQuery() + " LIMIT 0", queryArgs);
                if (cursor != null) {
                    hasAssets = cursor.getColumnIndex("asset_url") >= 0;
                    cursor.close();
                }
            } catch (DatabaseException e) {
                // A query that fails leaves hasAssets false.
                CCLogger.warn(TAG, "generateHasAssets", e.getMessage());
            }
        }
    }

    public boolean hasAssets() {
        return hasAssets;
    }

    /** @return the number of rows of the query, 0 without one */
    public int totalResultsCount() {
        int count = 0;
        if (getQuery() != null) {
            try {
                // Nesting the query as a subquery counts its rows whatever columns it selects; the
                // template's own arguments still fill its placeholders.
                Cursor cursor = StorageManager.getInstance().getDatabaseQueryHelper()
                        .cursorForRawQuery("SELECT COUNT(*) FROM (" + getQuery() + ")", queryArgs);
                if (cursor != null) {
                    if (cursor.moveToFirst()) {
                        count = cursor.getInt(0);
                    }
                    cursor.close();
                }
            } catch (DatabaseException e) {
                // A failed count gives 0, the same as having no query.
                CCLogger.warn(TAG, "totalResultsCount", e.getMessage());
            }
        }
        return count;
    }

    /**
     * @return the page of rows that the definition's offset starts
     * @throws JavascriptUndefinedException when the template gave no query
     */
    public Cursor queryResults(MLLDefinition definition) throws DatabaseException, JavascriptUndefinedException {
        if (getQuery() == null) {
            throw new JavascriptUndefinedException(error != null ? error : "The JavaScript template defines no query");
        }
        // copyOf pads the array with two nulls, which the next lines fill. The appended LIMIT and
        // OFFSET placeholders come last in the SQL, so their values must come last here. For
        // example, args ["3"] with offset 50 give ["3", "25", "50"], which returns rows 51 to 75.
        String[] args = Arrays.copyOf(queryArgs, queryArgs.length + 2);
        args[queryArgs.length] = String.valueOf(MLLDefinition.PAGE_SIZE);
        args[queryArgs.length + 1] = String.valueOf(definition.getOffset());
        // The template's query must not carry its own LIMIT clause, since one is appended here.
        return StorageManager.getInstance().getDatabaseQueryHelper()
                .cursorForRawQuery(getQuery() + " LIMIT ? OFFSET ?", args);
    }

    /** @return the row at the position as an object of its columns, or null past the end */
    public JSONObject listItemResult(Cursor cursor, int position) {
        JSONObject item = null;
        // moveToPosition fails past the end, which leaves item null.
        if (cursor != null && cursor.moveToPosition(position)) {
            ContentValues values = new ContentValues();
            // Copies every column of the current row into values, keyed by column name, before the
            // conversion to JSON.
            DatabaseUtils.cursorRowToContentValues(cursor, values);
            item = JSONHelper.contentValueToJSONObject(values);
        }
        return item;
    }
}
