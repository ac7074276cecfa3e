/*
 * Combines each subclass's base WHERE clause with ContactsModel's search clause and builds the
 * matching bind arguments. getSelection and getSelectionArgs must get the same search term, or the
 * placeholders and the arguments no longer line up.
 */
package com.pelnenix.bearing.client.eventguide.contacts.viewmodel;

import android.text.TextUtils;

import com.pelnenix.bearing.client.util.db.DatabaseQueryHelper;

import java.util.Arrays;

/**
 * Base of the view models of the contact lists: each names the contacts rows its list shows.
 */
public abstract class BaseContactsViewModel {

    /**
     * @return the WHERE clause of the contacts rows the list shows
     */
    public abstract String getBaseSelection();

    /**
     * @return the base selection, narrowed to the rows a search term matches (in the fields
     * ContactsModel searches) when there is one
     */
    public String getSelection(String search) {
        if (TextUtils.isEmpty(search)) {
            return getBaseSelection();
        }
        // The parentheses keep an OR inside either clause from binding across the AND.
        return "(" + getBaseSelection() + ") AND (" + new ContactsModel().getContactSearchWhereClause(search) + ")";
    }

    /**
     * @return the arguments of {@link #getSelection(String)} for the same search term
     */
    public String[] getSelectionArgs(String search) {
        if (TextUtils.isEmpty(search)) {
            return null;
        }
        String clause = new ContactsModel().getContactSearchWhereClause(search);
        // Counts the '?' placeholders: with limit -1 trailing empty parts are kept, so "a LIKE ?
        // OR b LIKE ?" splits into 3 parts, giving 2 arguments. Only the search clause is counted,
        // so the base selection must carry no placeholders of its own.
        String[] args = new String[clause.split("\\?", -1).length - 1];
        // Every placeholder gets the same bounded LIKE value built from the search term.
        Arrays.fill(args, DatabaseQueryHelper.getBoundedLikeValue(search));
        return args;
    }
}
