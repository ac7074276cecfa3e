/*
 * Turns one comment object from a JSON response, with its type, id, attributes, relationships and
 * links, into a single ContentValues map, which is also the only thing written to and read from a
 * parcel. Nested objects are kept as JSON strings: each attribute setter parses the stored
 * attributes string, puts one key and writes the whole string back, and each getter parses it
 * again. Missing or unparsable strings read as empty objects, so getters fall back to defaults
 * instead of failing.
 */
package com.pelnenix.bearing.client.eventguide.model;

import android.content.ContentValues;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.pelnenix.bearing.client.ApplicationSettings;
import com.pelnenix.bearing.client.socialsharing.FlagIncludesYou;
import com.newrelic.agent.android.instrumentation.JSONObjectInstrumentation;

import org.json.JSONException;
import org.json.JSONObject;

public class ShareComment implements Parcelable, FlagIncludesYou
{
    /**
     * Sole state of the object, keyed "type", "id", "attributes", "relationships" and "links",
     * with the last three held as serialized JSON.
     */
    ContentValues contentValues;
    
    /**
     * Rebuilds instances through the Parcel constructor, which reads back the one ContentValues
     * that writeToParcel writes.
     */
    public static final Parcelable.Creator CREATOR = new Parcelable.Creator()
    {
        @Override
        public ShareComment createFromParcel(Parcel in)
        {
            return new ShareComment(in);
        }

        @Override
        public ShareComment[] newArray(int size)
        {
            return new ShareComment[size];
        }
    };
    
    /**
     * A null argument leaves an empty map, so every getter returns its empty default.
     */
    public ShareComment(JSONObject json)
    {
        initFromJson(json);
    }
    
    public ShareComment(Parcel in)
    {
        contentValues = (ContentValues) in.readParcelable(ContentValues.class.getClassLoader());
    }
    
    private void initFromJson(JSONObject json)
    {
        contentValues = new ContentValues();
        
        if (json != null)
        {
            // Keys are copied only when present, so an absent "type" or "id" makes the matching
            // getter return null.
            if (json.has("type"))
                setType(json.optString("type"));
            if (json.has("id"))
                setID(json.optString("id"));
            if (json.has("attributes"))
            {
                JSONObject attributes = json.optJSONObject("attributes");
                if (attributes != null)
                {
                    // The whole attributes object is stored first, so keys not read below survive;
                    // the setters then rewrite each known key in its string form, for example a
                    // numeric oid 42 is stored again as "42".
                    setAttributes(attributes);
                    if (attributes.has("oid"))
                        setOid(attributes.optString("oid"));
                    if (attributes.has("body"))
                        setBody(attributes.optString("body"));
                    if (attributes.has("created_at"))
                        setCreatedAt(attributes.optString("created_at"));
                    if (attributes.has("contact_name"))
                        setContactName(attributes.optString("contact_name"));
                    if (attributes.has("contact_avatar"))
                        setContactAvatar(attributes.optString("contact_avatar"));
                    if (attributes.has("contact_oid"))
                        setContactOid(attributes.optString("contact_oid"));
                    if (attributes.has("contact_ident"))
                        setContactIdent(attributes.optString("contact_ident"));
                    if (attributes.has("flag_includes_you"))
                        setFlagIncludesYou(attributes.optBoolean("flag_includes_you"));
                }
            }
            if (json.has("relationships"))
            {
                JSONObject relationships = json.optJSONObject("relationships");
                if (relationships != null)
                    setRelationships(relationships);
            }
            if (json.has("links"))
            {
                JSONObject links = json.optJSONObject("links");
                if (links != null)
                {
                    // The links are stored before the flag link is read, so getFlagUrl can later
                    // find "flag" in the stored string.
                    setLinks(links);
                    
                    if (links.has("flag"))
                        setFlagUrl(links.optString("flag"));
                }
            }
        }        
    }
    
    public void setType(String type)
    {
        contentValues.put("type", type);
    }
    
    public String getType()
    {
        return contentValues.getAsString("type");
    }
    
    public void setID(String id)
    {
        contentValues.put("id", id);
    }
    
    public String getID()
    {
        return contentValues.getAsString("id");
    }
    
    public void setAttributes(JSONObject attributes)
    {
        if (attributes != null)
        {
            // A null argument leaves any previously stored attributes unchanged.
            contentValues.put("attributes", 
                    (attributes instanceof JSONObject) ? JSONObjectInstrumentation.toString(attributes) : attributes.toString());
        }
    }
    
    /**
     * Each call parses the stored string into a new object, so changes made to the result are lost
     * unless passed back through setAttributes; a missing or unparsable string gives an empty
     * object, never null.
     */
    public JSONObject getAttributes()
    {
        JSONObject attributes;
        String attr = contentValues.getAsString("attributes");
        if (attr == null)
            attributes = new JSONObject();
        else
        {
            try
            {
                // A string that fails to parse is treated as if no attributes were stored, instead
                // of raising.
                attributes = JSONObjectInstrumentation.init(attr);
            }
            catch (JSONException e)
            {
                attributes = new JSONObject();
            }
        }
        return attributes;
    }
    
    public void setOid(String oid)
    {
        // The read-modify-write replaces the whole attributes string for one key, and a null oid
        // removes the key, since JSONObject.put with a null value drops the mapping.
        try
        {
            JSONObject attributes = getAttributes();
            attributes.put("oid", oid);
            setAttributes(attributes);   
        }
        catch (JSONException e)
        {
        }
    }
    
    public void setBody(String body)
    {
        try
        {
            JSONObject attributes = getAttributes();
            attributes.put("body", body);
            setAttributes(attributes);   
        }
        catch (JSONException e)
        {
        }
    }
    
    public String getBody()
    {
        String retVal = null;
        JSONObject attributes = getAttributes();
        // optString returns an empty string, not null, when "body" is missing.
        if (attributes != null)
            retVal = attributes.optString("body");
        
        return retVal;
    }
    
    public void setCreatedAt(String createdAt)
    {
        try
        {
            JSONObject attributes = getAttributes();
            attributes.put("created_at", createdAt);
            setAttributes(attributes);   
        }
        catch (JSONException e)
        {
        }
    }
    
    public String getCreatedAt()
    {
        String retVal = null;
        JSONObject attributes = getAttributes();
        if (attributes != null)
            retVal = attributes.optString("created_at");
        
        return retVal;
    }
    
    public void setContactName(String name)
    {
        try
        {
            JSONObject attributes = getAttributes();
            attributes.put("contact_name", name);
            setAttributes(attributes);   
        }
        catch (JSONException e)
        {
        }
    }
    
    public String getContactName()
    {
        String retVal = null;
        JSONObject attributes = getAttributes();
        if (attributes != null)
            retVal = attributes.optString("contact_name");
        
        return retVal;
    }
    
    public void setContactAvatar(String avatar)
    {
        try
        {
            JSONObject attributes = getAttributes();
            attributes.put("contact_avatar", avatar);
            setAttributes(attributes);   
        }
        catch (JSONException e)
        {
        }
    }
    
    public String getContactAvatar()
    {
        String retVal = null;
        JSONObject attributes = getAttributes();
        if (attributes != null)
            retVal = attributes.optString("contact_avatar");
        
        return retVal;
    }
    
    public void setContactOid(String oid)
    {
        try
        {
            JSONObject attributes = getAttributes();
            attributes.put("contact_oid", oid);
            setAttributes(attributes);   
        }
        catch (JSONException e)
        {
        }
    }
    
    public void setContactIdent(String ident)
    {
        try
        {
            JSONObject attributes = getAttributes();
            attributes.put("contact_ident", ident);
            setAttributes(attributes);   
        }
        catch (JSONException e)
        {
        }
    }
    
    public String getContactIdent()
    {
        String retVal = null;
        JSONObject attributes = getAttributes();
        if (attributes != null)
            retVal = attributes.optString("contact_ident");
        
        return retVal;
    }
    
    public void setFlagIncludesYou(boolean flagIncludesYou)
    {
        try
        {
            JSONObject attributes = getAttributes();
            // Stored as a JSON boolean, which getFlagIncludesYou reads back with optBoolean.
            attributes.put("flag_includes_you", flagIncludesYou);
            setAttributes(attributes);   
        }
        catch (JSONException e)
        {
        }
    }
    
    @Override
    public boolean getFlagIncludesYou()
    {
        boolean retVal = false;
        JSONObject attributes = getAttributes();
        if (attributes != null)
            retVal = attributes.optBoolean("flag_includes_you", false);
        
        return retVal;
    }
    
    public void setRelationships(JSONObject relationships)
    {
        if (relationships != null)
        {
            // Kept only as a serialized string in the map, so it travels with the parcel.
            contentValues.put("relationships", 
                    (relationships instanceof JSONObject) ? JSONObjectInstrumentation.toString(relationships) : relationships.toString());
        }
    }
    
    public void setLinks(JSONObject links)
    {
        if (links != null)
        {
            contentValues.put("links", 
                    (links instanceof JSONObject) ? JSONObjectInstrumentation.toString(links) : links.toString());
        }
    }
    
    /**
     * Parses the stored links the same way getAttributes parses attributes, giving an empty object
     * when none are stored.
     */
    public JSONObject getLinks()
    {
        JSONObject links;
        String ls = contentValues.getAsString("links");
        if (ls == null)
            links = new JSONObject();
        else
        {
            try
            {
                links = JSONObjectInstrumentation.init(ls);
            }
            catch (JSONException e)
            {
                links = new JSONObject();
            }
        }
        return links;
    }
    
    public void setFlagUrl(String url)
    {
        try
        {
            getLinks().put("flag", url);
        }
        catch (JSONException e)
        {
        }
    }
    
    public String getFlagUrl()
    {
        // The explicit null fallback means a missing link reads as null rather than an empty
        // string.
        return getLinks().optString("flag", null);
    }
    
    public boolean isFlaggable()
    {
        // Flagging needs both the "activity_feed_flagging" feature switch and a non-empty flag
        // link.
        return ApplicationSettings.isFeatureEnabled("activity_feed_flagging") 
                && !TextUtils.isEmpty(getFlagUrl());
    }
    
    @Override
    public int describeContents()
    {
        // No file descriptors are written, so the content flags are zero.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags)
    {
        // Writing the one map keeps the parcel format in step with the Parcel constructor, which
        // reads a single parcelable back.
        dest.writeParcelable(contentValues, flags);
    }
}
