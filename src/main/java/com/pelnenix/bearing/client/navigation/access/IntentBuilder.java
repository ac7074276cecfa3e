package com.pelnenix.bearing.client.navigation.access;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.text.TextUtils;

import com.pelnenix.bearing.R;
import com.pelnenix.bearing.client.ApplicationSettings;
import com.pelnenix.bearing.client.eventguide.dialog.SimpleAlertDialogBuilder;
import com.pelnenix.bearing.client.model.Event;
import com.pelnenix.bearing.client.model.Location;
import com.pelnenix.bearing.client.navigation.NavigationType;
import com.pelnenix.bearing.client.navigation.NavigatorUrl;
import com.pelnenix.bearing.client.navigation.PdfOpenManager;
import com.pelnenix.bearing.net.NetworkAvailabilityCheck;
import com.pelnenix.bearing.widget.GuideActivity;

import java.util.Hashtable;
import java.util.List;

/**
 * Generates intents from NxUrl strings. Also provides some utility methods for common activity transitions
 */
public class IntentBuilder {

    /**
     * Shared static state, and a non-null value redirects every image map detail URL to this
     * location's map.
     */
    public static Location location;
    @SuppressWarnings("unused")
    private static final String TAG = IntentBuilder.class.getSimpleName();

    public IntentBuilder() {
    }

    /**
     * Returns an Intent that takes a calling Context to the event directory
     */
    public Intent buildEventDirectoryIntent(Context context) {
        Intent eventDirectoryIntent = new Intent();
        eventDirectoryIntent.setAction(Intent.ACTION_VIEW);
        // NEW_TASK lets this intent start from a non-activity context, and CLEAR_TOP drops
        // activities above an existing directory instance.
        eventDirectoryIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK |
                Intent.FLAG_ACTIVITY_CLEAR_TOP);
        String scheme = context.getResources().getString(R.string.cc_url_scheme);
        // Only the host and query are taken from the nx URL, and the scheme is replaced by the
        // app's configured scheme.
        String authority = Uri.parse("nx://eventDirectory").getHost();
        Uri.Builder builder = new Uri.Builder();
        builder.scheme(scheme)
                .authority(authority)
                .encodedQuery(Uri.parse("nx://eventDirectory").getEncodedQuery());
        // Normalizing lowercases the scheme, so intent filter matching does not depend on the case
        // of the resource string.
        eventDirectoryIntent.setDataAndNormalize(builder.build());
        return eventDirectoryIntent;
    }

    /**
     * Returns an Intent that takes a calling Context to an EventGuideFragment a.k.a. the Event Guide
     */
    public Intent buildEventGuideReturnIntent(Context context) {
        Intent returnToEventGuideIntent = new Intent();
        returnToEventGuideIntent.setAction(Intent.ACTION_VIEW);
        returnToEventGuideIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        String scheme = context.getResources().getString(R.string.cc_url_scheme);
        String authority = Uri.parse("nx://home").getHost();
        Uri.Builder builder = new Uri.Builder();
        builder.scheme(scheme)
                .authority(authority)
                .encodedQuery(Uri.parse("nx://home").getEncodedQuery());
        returnToEventGuideIntent.setDataAndNormalize(builder.build());
        return returnToEventGuideIntent;
    }

    /**
     * Returns an Intent that takes a calling Context to a specific BaseActivity. This will also
     * take dynamic View Queries and pass them as extras to their respective activities.
     *
     * @param callingContext context
     * @param urlString      an {@link NavigatorUrl}.
     * @return an {@link android.content.Intent}.
     */
    public Intent buildBaseActivityIntentFromNxUrl(Context callingContext, String urlString) {
        Intent baseActivityIntent = new Intent();
        // Links to disabled features are sent to the home screen instead.
        if (isFlaggedOff(urlString)) {
            urlString = "nx://home";
        }

        // copy the current event for this intent
        if (callingContext instanceof GuideActivity) {
            Bundle extras = new Bundle();
            Parcelable event = ((GuideActivity) callingContext).getIntent().
                    getParcelableExtra("com.pelnenix.activeEvent");
            extras.putParcelable("com.pelnenix.activeEvent", event);
            baseActivityIntent.putExtras(extras);
        }

        // Capture any view query parameters from the dynamic view,
        // and set an extra property on the intent to grab these
        // easily from the new base activity
        Hashtable<String, String> qMap = NavigatorUrl.parseQueryParameters(urlString);
        // Every query parameter becomes a string extra, and later puts with the same key below
        // overwrite these values.
        for (String key : qMap.keySet()) {
            baseActivityIntent.putExtra(key, qMap.get(key));
        }

        if (NavigationType.isClickUrl(urlString)) {

            String clickShortName = Uri.parse(urlString).getLastPathSegment();
            baseActivityIntent.putExtra("clickShortName", clickShortName);

        } else if (NavigationType.typeForUrl(urlString).equals(NavigationType.IMAGE_MAP_DETAIL) && location != null) {
            // The URL is rewritten before the URI is built below, so the new host and query
            // replace the original image map URL.
            urlString = NavigatorUrl.detailMapUrlWithTableNameAndOid(location.getMapOid(), location.getOid());
            baseActivityIntent.putExtra("tableName", "maps");
            baseActivityIntent.putExtra("oid", location.getMapOid());
            baseActivityIntent.putExtra("locationOids", location.getOid());
        }

        baseActivityIntent.setAction(Intent.ACTION_VIEW);
        String scheme = callingContext.getResources().getString(R.string.cc_url_scheme);
        // Any path in urlString is dropped, because only its host and query survive into the
        // intent data.
        String authority = Uri.parse(urlString).getHost();
        Uri.Builder builder = new Uri.Builder();
        builder.scheme(scheme)
                .authority(authority)
                .encodedQuery(Uri.parse(urlString).getEncodedQuery());
        baseActivityIntent.setDataAndNormalize(builder.build());
        return baseActivityIntent;
    }

    /**
     * Returns an Intent on the basis of nxUrl type supplied.
     * If nxUrl is of type PDF, exception will be thrown from here itself.
     *
     * @param callingContext context
     * @param urlString      an {@link NavigatorUrl}.
     * @return an {@link android.content.Intent}.
     */
    public Intent buildIntentFromUrl(Context callingContext, String urlString)
            throws NullIntentException {
        // A PDF URL never yields an intent: the download starts and the caller always gets
        // NullIntentException.
        if (NavigationType.typeForUrl(urlString) == NavigationType.PDF) {
            //Open PDF URL
            PdfOpenManager pdfOpenManager = new PdfOpenManager(urlString) {
                @Override
                public void onAssetReady(String assetDownloadPath) {
                    NavigatorUrl navigatorUrl = new NavigatorUrl();
                    navigatorUrl.onAssetReady(assetDownloadPath, callingContext);
                }
            };
            pdfOpenManager.open(callingContext);
            throw new NullIntentException();
        } else {
            Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(urlString));

            // Only hand out the intent if some application can handle it
            List<ResolveInfo> list = callingContext.getPackageManager().queryIntentActivities(i, PackageManager.MATCH_DEFAULT_ONLY);
            // An empty match list means no activity can take the intent, so NullIntentException is
            // thrown rather than letting startActivity fail.
            boolean isIntentSafe = list.size() > 0;
            if (isIntentSafe)
                return i;
            else
                throw new NullIntentException();
        }
    }

    public void showAccountSettings(Context callingContext) {
        if (!NetworkAvailabilityCheck.isNetworkAvailable()) {
            SimpleAlertDialogBuilder.showCheckConnectivityDialog(callingContext);
        } else {
            String accountSettingsUrl = String.format("%s/?%s=%s", "nx://userEdit",
                    "url", "account");
            // The context must be a FragmentActivity, or this cast throws ClassCastException.
            FragmentManager manager = ((FragmentActivity) callingContext).getSupportFragmentManager();
            AccessHandler accessHandler = (AccessHandler) manager.findFragmentByTag("access_handler");
            // With no selected event the settings screen is started directly; otherwise an access
            // handler, if present, is asked to handle the URL.
            if (Event.getSelectedEvent() == null) {
                callingContext.startActivity(buildBaseActivityIntentFromNxUrl(callingContext, accountSettingsUrl));
            } else if (accessHandler != null) {
                accessHandler.handleAccessToAccountSettings(accountSettingsUrl, callingContext);
            }
        }
    }

    public void showProfileSettings(String anchor, String linkTo, Context callingContext) {
        if (!NetworkAvailabilityCheck.isNetworkAvailable()) {
            SimpleAlertDialogBuilder.showCheckConnectivityDialog(callingContext);
        } else {
            String profileSettingsUrl = String.format("%s/?%s=%s", "nx://userEdit",
                    "url", "profile");

            // An anchor takes precedence, so linkTo is ignored whenever an anchor is non-empty.
            if (!TextUtils.isEmpty(anchor)) {
                // The value is appended without URL encoding, so characters such as & or = inside
                // it change the parsed query.
                profileSettingsUrl = String.format("%s&%s=%s", profileSettingsUrl, "anchor", anchor);
            } else if (!TextUtils.isEmpty(linkTo)) {
                profileSettingsUrl = String.format("%s&%s=%s", profileSettingsUrl, "link_to", linkTo);
            }

            Intent profileIntent = buildBaseActivityIntentFromNxUrl(callingContext, profileSettingsUrl);
            Hashtable<String, String> qMap = NavigatorUrl.parseQueryParameters(profileSettingsUrl);
            // These extras are already added by buildBaseActivityIntentFromNxUrl, so this loop
            // writes the same values again.
            for (String key : qMap.keySet()) {
                profileIntent.putExtra(key, qMap.get(key));
            }
            callingContext.startActivity(profileIntent);
        }
    }

	/**
	 * Returns whether the given @urlString maps to a known navigation type
	 *
	 * @param urlString the URL to check
	 */
	public static boolean isSupportedURL(String urlString) {
		return !NavigationType.typeForUrl(urlString).equals(NavigationType.INVALID);
	}
	
	/**
	 * Returns true when given URL is either a "sponsors" or "travelData" URL and the respective feature is disabled.
	 * 
	 * @param urlString the URL to check
	 */
	public static boolean isFlaggedOff(String urlString){
		// A prefix match, so any URL starting with these characters counts, including longer
		// hosts. Null or empty URLs are never flagged off.
		if (!TextUtils.isEmpty(urlString) && urlString.startsWith("nx://sponsors")) {
			return !ApplicationSettings.isFeatureEnabled("sponsorship");
		} else if (!TextUtils.isEmpty(urlString) && urlString.startsWith("nx://travelData")){
			return !ApplicationSettings.isFeatureEnabled("travel_data");
		}
		return false;
	}

}
