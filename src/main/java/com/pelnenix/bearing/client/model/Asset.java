/*
 * Represents a stored media file linked to an entity record. Its columns live in the SyncObject
 * value map, and the class is Parcelable so it can be passed between Android components. The
 * thumbnail URL and path are plain fields outside that map, so they are not among the declared
 * columns, and their getters pass through BucketUtil. The loadable factories turn pairs of local
 * path and remote URL into loader objects: sized thumbnails that fall back to the full asset, a
 * full-size variant with the :size placeholder set to original, and list or pending loaders for
 * the asset itself.
 */
package com.pelnenix.bearing.client.model;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.pelnenix.bearing.client.util.resource.BucketUtil;
import com.pelnenix.bearing.client.util.resource.loadable.ILoadable;
import com.pelnenix.bearing.client.util.resource.loadable.ListLoadable;
import com.pelnenix.bearing.client.util.resource.loadable.PendingLoadable;
import com.pelnenix.bearing.client.util.resource.loadable.SizedLoadable;
import com.pelnenix.bearing.client.util.resource.loadable.ThemedLoadable;

import java.util.LinkedHashMap;
import java.util.Set;

@DatabaseTable(tableName = "assets")
public class Asset extends SyncObject implements Parcelable {
    private String thumbnailUrl;
    private String thumbnailPath;

    public Asset() {
        super();
    }

    /**
     * Restores the object through readFromParcel; CREATOR builds assets this way.
     */
    public Asset(Parcel in) {
        readFromParcel(in);
    }

    public static final Creator<Asset> CREATOR = new Creator<Asset>() {
        public Asset createFromParcel(Parcel in) {
            return new Asset(in);
        }

        public Asset[] newArray(int size) {
            return new Asset[size];
        }
    };

    public String getEntityTableName() {
        return (String) getAsString("entity_table_name");
    }
    public void setEntityTableName(String entityTableName) {
        this.put("entity_table_name", entityTableName);
    }

    public String getEntityRecordOid() {
        return (String) getAsString("entity_record_oid");
    }
    public void setEntityRecordOid(String entityRecordOid) {
        this.put("entity_record_oid", entityRecordOid);
    }

    public String getName() {
        return (String) getAsString("name");
    }
    public void setName(String attributeName) {
        this.put("name", attributeName);
    }

    public String getAssetType() {
        return (String) getAsString("asset_type");
    }
    public void setAssetType(String attributeValue) {
        this.put("asset_type", attributeValue);
    }

    public String getCaption() {
        return (String) getAsString("caption");
    }
    public void setCaption(String attributeValue) {
        this.put("caption", attributeValue);
    }

    public String getAssetUrl() {
        return (String) getAsString("asset_url");
    }

    public void setAssetUrl(String assetFileName) {
        this.put("asset_url", assetFileName);
    }

    public String getAssetPath() {
        return (String) getAsString("asset_path");
    }

    public void setAssetPath(String path) {
        this.put("asset_path", path);
    }

    public String getThumbnailUrl() {
        return BucketUtil.parseThumbBucketFlag(thumbnailUrl);
    }

    public void setThumbnailUrl(String url) {
        thumbnailUrl = url;
    }

    public String getThumbnailPath() {
        return BucketUtil.parseThumbBucketFlag(thumbnailPath);
    }

    public void setThumbnailPath(String path) {
        thumbnailPath = path;
    }

    public long getOriginalAssetSize() {
        // The stored value is read as a primitive and widened to long.
        return (long) getAsLongPrimitive("original_asset_size");
    }

    public void setOriginalAssetSize(Long path) {
        this.put("original_asset_size", path);
    }

    public boolean isAnimated(){
        // Counts as animated only when a selected event has the GIF feature and the asset URL ends
        // in .gif or .GIF. Mixed case such as .Gif does not match.
        boolean isGifEnabled =Event.getSelectedEvent()!=null?Event.getSelectedEvent().featureEnabled(Event.Feature.GIF):false;
        return  isGifEnabled && !TextUtils.isEmpty(this.getAssetUrl()) &&(
                this.getAssetUrl().endsWith(".gif")||this.getAssetUrl().endsWith(".GIF"));
    }

    public SizedLoadable getThumbnailLoadable(int width, int height) {

        String localThumb = this.getThumbnailPath();
        String externalThumb = this.getThumbnailUrl();
        String localAsset = this.getAssetPath();
        String externalAsset = this.getAssetUrl();

        ILoadable themedLocalThumb = null;
        ILoadable themedExternalThumb = null;

        // With both thumbnail locations present, the thumbnail pair is passed first and the full
        // asset pair second. Otherwise the asset pair is the only loadable. For example, a null
        // thumbnail path means width and height are applied to the full asset.
        if (localThumb != null && externalThumb != null) {
            themedLocalThumb = new ThemedLoadable(localThumb, externalThumb);
            themedExternalThumb = new ThemedLoadable(localAsset, externalAsset);
        } else {
            themedLocalThumb = new ThemedLoadable(localAsset, externalAsset);
            themedExternalThumb = null;
        }

        SizedLoadable toReturn = new SizedLoadable(themedLocalThumb, themedExternalThumb, width, height);

        return toReturn;
    }

    public ILoadable getLoadable(boolean shouldPredecode) {
        ILoadable aLoadable = null;

        // Predecoding uses a ListLoadable. Otherwise the themed loadable is wrapped in a
        // PendingLoadable whose second argument is null.
        if (shouldPredecode) {
            aLoadable = new ListLoadable(this.getAssetPath(), this.getAssetUrl());
        } else {
            aLoadable = new ThemedLoadable(this.getAssetPath(), this.getAssetUrl());
            aLoadable = new PendingLoadable(aLoadable, null);
        }

        return aLoadable;
    }

    public SizedLoadable getFullLoadable() {
        // Every :size placeholder is replaced, so .../:size/img.jpg becomes .../original/img.jpg.
        // Both the asset path and the URL must be non-null here.
        String localThumb = this.getAssetPath().replace(":size", "original");
        String externalThumb = this.getAssetUrl().replace(":size", "original");

        ThemedLoadable themedLocalThumb = new ThemedLoadable(localThumb, externalThumb);

        // The two-argument constructor passes no width or height, unlike getThumbnailLoadable.
        SizedLoadable toReturn = new SizedLoadable(themedLocalThumb, null);

        return toReturn;
    }

    @Override
    public String toString() {
        return this.getFormattedValues(
                "oid",
                "name",
                "asset_type",
                "asset_path",
                "asset_url");
    }

    @Override
    public int describeContents() {
        // Returns 0 because the parcel holds no file descriptors.
        return 0;
    }

    @Override
    public LinkedHashMap<String, Class<?>> propertyNamesAndTypes() {
        // Adds this table's columns to the inherited map. propertyNames and propertyType rebuild
        // this map on every call.
        LinkedHashMap<String, Class<?>> toReturn= super.propertyNamesAndTypes();
        toReturn.put("entity_table_name", String.class);
        toReturn.put("entity_record_oid", String.class);
        toReturn.put("name", String.class);
        toReturn.put("asset_type", String.class);
        toReturn.put("caption", String.class);
        toReturn.put("asset_url", String.class);
        toReturn.put("asset_path", String.class);
        toReturn.put("original_asset_size", Long.class);
        return toReturn;
    }

    @Override
    public Set<String> propertyNames() {
        return propertyNamesAndTypes().keySet();
    }

    @Override
    public Class<?> propertyType(String columnName) {
        return propertyNamesAndTypes().get(columnName);
    }
}
