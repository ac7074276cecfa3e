/*
 * Represents a list_templates row, which describes one level of a named list and holds its
 * JavaScript template and bind variables. Levels form a chain: nextListTemplate looks up the same
 * list name at the next level number and caches it, and hasMoreLevels caches whether such a level
 * exists. Both caches live in the instance and are never refreshed, so a later sync does not
 * change what an existing object reports.
 */
package com.pelnenix.bearing.client.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.pelnenix.util.StringUtility;

import java.util.LinkedHashMap;
import java.util.Set;

@DatabaseTable(tableName = "list_templates")
public class ListTemplate extends SyncObject implements Parcelable{
	/**
	 * Null until first checked, then 1 or 0.
	 */
	private Integer _hasMoreLevels;
	/**
	 * Null either before the lookup or when no next level was found, so a missing next level is
	 * queried again on each call.
	 */
	private ListTemplate _nextListTemplate;
	
	private ListTemplate(Parcel in){
		// Only CREATOR calls this private constructor, to rebuild an instance from a parcel.
		readFromParcel(in);
	}
	public ListTemplate() {
	}

	
	public String getListName(){
		return super.getAsString("list_name");
	}
	
	public void setListName(String value){
		super.put("list_name", value);
	}
	
	/**
	 * The setter takes an Integer, but the value is read back as a String.
	 */
	public String getListLevel(){
		return super.getAsString("list_level");
	}
	
	public void setListLevel(Integer value){
		super.put("list_level", value);
	}
	
	
	public String getJavascriptTemplate(){
		return super.getAsString("javascript_template");
	}
	
	public void setJavascriptTemplate(String value){
		super.put("javascript_template", value);
	}
	
	public String getBindVariables(){
		return super.getAsString("bind_variables");
	}
	
	public void setBindVariables(String value){
		super.put("bind_variables", value);
	}
	
	
	@Override
	public int describeContents() {
		return 0;
	}

	
	@Override
	public String toString() {
        // Omits the oid and shows null fields as "null".
        StringBuilder returnString = new StringBuilder();

        returnString.append(" listName=").append(this.getListName());
        returnString.append(" listLevel=").append(this.getListLevel());
        returnString.append(" javascriptTemplate=").append(this.getJavascriptTemplate());
        returnString.append(" bindVariables=").append(this.getBindVariables());
		return returnString.toString();
	}
	
	@Override
	public LinkedHashMap<String, Class<?>> propertyNamesAndTypes() {
		LinkedHashMap<String, Class<?>> toReturn = super.propertyNamesAndTypes();
		toReturn.put("list_name", String.class);
    	toReturn.put("list_level", Integer.class);
    	toReturn.put("javascript_template", String.class);
    	toReturn.put("bind_variables", String.class);
		return toReturn;
	}	
	
	@Override
	public Set<String> propertyNames() {
		return this.propertyNamesAndTypes().keySet();
	}
	
	@Override
	public Class<?> propertyType(String columnName) {
		return this.propertyNamesAndTypes().get(columnName);
	}
	

	public static ListTemplate findByListName(String listName, String listLevel){
		ListTemplate listTemplate = null;
		// Both arguments must be non-empty; otherwise no query runs and null is returned.
		if(!StringUtility.isNullOrEmpty(listName) && !StringUtility.isNullOrEmpty(listLevel)){
			// The name is matched with SQL LIKE, so % and _ in it act as wildcards.
			listTemplate = SyncObject.findFirstByCriteria(ListTemplate.class, 
                                                "list_name LIKE ? AND list_level = ?", 
                                                    new String[]{listName, listLevel});
	 	} 		
		return listTemplate;
	}
	
	
	public boolean hasMoreLevels(){
		
		if(_hasMoreLevels== null){
			ListTemplate nextListTemplate = this.nextListTemplate();
			// Caches the result, so later calls skip the lookup.
			_hasMoreLevels = (nextListTemplate!=null ? 1 : 0);
		}
		return _hasMoreLevels==1;
	}
	
	public ListTemplate nextListTemplate(){
		
		if(_nextListTemplate==null){
		
			String currentListName = this.getListName();
			String currentListLevel = this.getListLevel();
			
			// A missing name or level returns null and leaves the cache empty.
			if(currentListLevel==null|| currentListName==null) return null;
			
			// The level must be numeric or parseInt throws NumberFormatException. Example: level
			// "2" gives a lookup of level "3".
			Integer nextLevel = Integer.parseInt(currentListLevel)+1;
			
			ListTemplate template = ListTemplate.findByListName(currentListName, nextLevel.toString());
			// Only a found template is cached.
			if(template!=null){
				_nextListTemplate = template;
			}
		}
		
		return _nextListTemplate;
	}
	
	public static final Parcelable.Creator<ListTemplate> CREATOR =
		    new Parcelable.Creator<ListTemplate>() {
			
		
		
		    public ListTemplate createFromParcel(Parcel p) {
		        return new ListTemplate(p);
		    }
		
		    public ListTemplate[] newArray(int size) {
		        return new ListTemplate[size];
		    }
	};
}
