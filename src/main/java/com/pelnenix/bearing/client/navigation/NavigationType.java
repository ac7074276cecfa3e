/*
 * Classifies a navigation URL string into the kind of screen or handler that should open it.
 * typeForUrl tests schemes in a fixed order: telephone, http/https (split into PDF or web),
 * nx-style URLs, then mailto, with anything else INVALID. nx URLs are resolved further, detail
 * URLs for image-map locations, maps and surveys first, then UrlMap's controller and fragment
 * entries. Classifying an nx URL also resets, and for image maps fills, the static
 * IntentBuilder.location.
 */
package com.pelnenix.bearing.client.navigation;

import android.net.Uri;
import android.text.TextUtils;
import android.webkit.URLUtil;

import com.pelnenix.bearing.client.model.Location;
import com.pelnenix.bearing.client.model.Map;
import com.pelnenix.bearing.client.navigation.access.IntentBuilder;
import com.pelnenix.util.StringUtility;

public enum NavigationType {
    ACTIVITY,
    FRAGMENT,
    MAP_DETAIL,
    IMAGE_MAP_DETAIL,
    WEB,
    TEL,
    PDF,
	EMAIL,
	SURVEY,
    CLICK,
    INVALID;

    /**
     * Determines the NavigationType of a url string.
     * @param url - navigable item to parse
     * @return NavigationType representing the provided url.
     */
    public static NavigationType typeForUrl(String url){
        NavigationType type;
        // url must not be null, since isDialer calls startsWith on it before any other check.
        if(isDialer(url)){
            type = TEL;
        }else if(isWebUrl(url)){
            if(isPDF(url)){
                type  = PDF;
            }else {
                type  = WEB;
            }
        }else if (isNXUrl(url)) {

            if (isImageMapDetailUrl(url)) {
                type = IMAGE_MAP_DETAIL;
            } else if (isMapDetailUrl(url)){
                type = MAP_DETAIL;
            } else if (isSurveyUrl(url)) {
                type = SURVEY;
            } else if (UrlMap.getInstance().isController(url)) {
                type = ACTIVITY;
            } else if (UrlMap.getInstance().isFragment(url)) {
                type = FRAGMENT;
            } else {
                type = INVALID;
            }

        }else if(isEmail(url)){
        	type = NavigationType.EMAIL;
        }else {
            type  = INVALID;
        }
        return type;	
    }

    private static boolean isImageMapDetailUrl(String url) {
        // Cleared on every call so a location from an earlier classification never carries over;
        // it is set again only when this returns true.
        IntentBuilder.location = null;

        if (url.startsWith("nx://detail")) {
            Uri detailUri = Uri.parse(url);

            String table = detailUri.getQueryParameter("tableName");
            String oid = detailUri.getQueryParameter("oid");
            if (table != null && table.equals("locations")) {
                Location location = Location.findFirstByOid(Location.class, oid);

                if (location != null) {
                    Map map = Map.findFirstByOid(Map.class, location.getMapOid());

                    if (map != null && Map.MapType.IMAGE.toString().equalsIgnoreCase(map.getMapType())) {
                        // Hand the location over to the IntentBuilder for the image map detail
                        IntentBuilder.location = location;
                        return true;
                    }
                }
            }
        }

        return false;
    }

    private static boolean isMapDetailUrl(String url) {

        if (isNXUrl(url)) {
            if(url.startsWith("nx://detail")){
                Uri detailUri = Uri.parse(url);
                String table = detailUri.getQueryParameter("tableName");
                if(table != null && table.equals("maps")){
                    return true;
                }
            }
        }
    	return false;
    }

    private static boolean isSurveyUrl(String url) {

        if (isNXUrl(url)) {
            if (url.startsWith("nx://detail")) {
                Uri detailUri = Uri.parse(url);
                String table = detailUri.getQueryParameter("tableName");
                if(table !=null && table.equals("surveys")){
                    return true;
                }
            }
        }
        return false;
    }

    private static boolean isPDF(String urlString){
        return isWebUrl(urlString) && (urlString.endsWith(".pdf") || urlString.contains(".pdf?"));
    }

    private static boolean isDialer(String urlString){
        return urlString.startsWith("tel:");
    }

    private static boolean isWebUrl(String urlString){
        return !TextUtils.isEmpty(urlString) && (URLUtil.isHttpUrl(urlString) || URLUtil.isHttpsUrl(urlString));
    }

    private static boolean isEmail(String urlString){
    	return urlString.startsWith("mailto:");
    }

    public static boolean isNXUrl(String urlString){
        return urlString.matches("nx.*:.*");
    }

    public static boolean isClickUrl(String urlString){
        return !StringUtility.isNullOrEmpty(urlString) && isNXUrl(urlString)
                && urlString.startsWith("nx://click");
    }

    public static boolean isSameAuthorityUrl(String urlString, String supportedUrl){
        boolean isNXUrl = false;
        if (isNXUrl(urlString)){
            Uri urlStringUri = Uri.parse(urlString);
            isNXUrl = urlStringUri.getAuthority() !=null && urlStringUri.getAuthority().equals(Uri.parse(supportedUrl).getAuthority());
        }
        return isNXUrl;
    }
}
