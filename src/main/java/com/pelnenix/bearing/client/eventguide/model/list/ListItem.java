/*
 * One row of a sectioned list, pairing a kind, header or item, with the header text of its section
 * and a payload of any type that may be null.
 */
package com.pelnenix.bearing.client.eventguide.model.list;

public class ListItem<T>
{
    private String           sectionHeader;
    private T                data;
    /**
     * Public and writable, unlike the other fields, so the row's kind can be changed after
     * construction.
     */
    public ListItemType      listItemType;

    public enum ListItemType
    {
        SECTION_HEADER, LIST_ITEM
    }

    public ListItem(ListItemType listItemType, String sectionHeader, T data)
    {
        this.listItemType = listItemType;
        this.sectionHeader = sectionHeader;
        this.data = data;
    }

    public ListItemType getListItemType()
    {
        return listItemType;
    }

    public String getSectionHeader()
    {
        return sectionHeader;
    }
    
    @Override
    public String toString()
    {
        StringBuilder sb = new StringBuilder();
        sb.append("listItemType : ");
        sb.append(listItemType);
        sb.append(" sectionHeader : ");
        sb.append(sectionHeader);
        sb.append(" data : ");
        // A null payload prints as "null".
        sb.append(data);
        return sb.toString();
    }
}
