/*
 * Holds the event's theme as a raw JSON string in the "themes" table. getEventTheme takes the
 * first stored row. If no row is stored, it reads theme.json from the event asset directory and
 * saves it as a row. If neither source exists, it returns an empty Theme, so it never returns
 * null. A static JSONObject parsed from that string is built on first use and rebuilt on request
 * by refreshCachedThemeJson.
 */
package com.pelnenix.bearing.client.model;

import com.pelnenix.bearing.client.util.file.FileManager;
import com.pelnenix.util.CCLogger;
import com.google.common.io.CharStreams;
import com.newrelic.agent.android.instrumentation.JSONObjectInstrumentation;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.util.LinkedHashMap;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

@DatabaseTable(tableName = "themes")
public class Theme extends SyncObject {

    private static final String TAG = Theme.class.getSimpleName();

	/**
	 * Protected, so outside callers get instances through getEventTheme rather than creating them.
	 */
	protected Theme() {
	}

    /**
     * May return null when there is no theme JSON or it does not parse.
     */
    public static JSONObject getThemeAsJson() {
        return Theme.getCachedThemeJson();
    }

    public String getThemeJson() {
        return getAsString("theme_json");
    }

    public void setColThemeJson(String themeJson) {
        this.put("theme_json", themeJson);
    }

	public LinkedHashMap<String, Class<?>> propertyNamesAndTypes() {
        LinkedHashMap<String, Class<?>> toReturn = super.propertyNamesAndTypes();

        toReturn.put("theme_json", String.class);

		return toReturn;
	}

	public Set<String> propertyNames() {
		return propertyNamesAndTypes().keySet();
	}

	public Class<?> propertyType(String columnName) {
		return propertyNamesAndTypes().get(columnName);
	}

    public static Theme getEventTheme()
	{
		// Passes no criteria, so the first row found in the themes table is used.
		Theme theme = (Theme) SyncObject.findFirstByCriteria(Theme.class, null);

		if (theme == null) {
			theme = Theme.fetchFromFilesystem();
		}

        if (theme == null) {
            theme = new Theme(); // prevent theme from being null
        }

		return theme;
	}

    /**
     * Returns null when the file is missing or cannot be read. On success the row is saved, so
     * later calls find it in the database instead of reading the file again.
     */
    private static Theme fetchFromFilesystem() {
        Theme theme = null;
        File themeBlob = new File(FileManager.getEventAssetAbsolutePath(), "theme.json");
        if (themeBlob.exists()) {
            theme = new Theme();
            Exception anyError = null;

            try {
                FileInputStream inStream = new FileInputStream(themeBlob);
                // Reads the whole file as UTF-8 text into memory.
                String themeData = CharStreams.toString(new InputStreamReader(inStream, "UTF-8"));

                theme.setColThemeJson( themeData );

                theme.save();
                inStream.close();

            } catch (FileNotFoundException e) {
                anyError = e;
                theme = null;

            } catch (UnsupportedEncodingException e) {
                anyError = e;
                theme = null;

            } catch (IOException e) {
                anyError = e;
                theme = null;

            } finally {
                // Any caught error is logged, and null is returned even though a Theme object was
                // created.
                if (anyError != null) {
                    CCLogger.error(TAG, "fetchFromFilesystem: ", "failed to load theme data", anyError);
                    return null;
                }

            }

        } else {
            CCLogger.warn(TAG, "fetchFromFilesystem: ", "no theme data available on filesystem.");

        }

        return theme;
    }
	
	// static theme for this event
	private static JSONObject _cachedThemeJson;

    private static JSONObject getCachedThemeJson() {
        if (_cachedThemeJson == null) {
            refreshCachedThemeJson();
        }
        return _cachedThemeJson;
    }

    /**
     * Rereads the theme from storage or file and replaces the cache; missing or unparsable JSON
     * leaves the cache null.
     */
    public static void refreshCachedThemeJson() {
        Theme eventTheme = Theme.getEventTheme();
        String themeJson = eventTheme.getThemeJson();

        if (themeJson == null) {
            CCLogger.warn(TAG, "refreshCachedThemeJson: no event theme");
            JSONObject.NULL.toString();

            _cachedThemeJson = null;

        } else {
            try {
                _cachedThemeJson = JSONObjectInstrumentation.init(themeJson);

            } catch (JSONException e) {
                CCLogger.error(TAG, "refreshCachedThemeJson", "failed to get JSONObject", e);
                _cachedThemeJson = null;

            }
        }
    }
}
