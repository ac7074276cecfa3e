package com.pelnenix.bearing.client.util;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;

import com.pelnenix.bearing.R;
import com.pelnenix.bearing.client.ApplicationSettings;
import com.pelnenix.bearing.client.eventguide.dialog.AlertDialogFragment;
import com.pelnenix.bearing.client.model.EntityPolicy;
import com.pelnenix.bearing.client.model.Event;
import com.pelnenix.bearing.client.util.db.StorageManager;
import com.pelnenix.util.CCLogger;

import java.util.ArrayList;
import java.util.List;

public class EntityPolicyHelper {
	private static final String TAG = EntityPolicyHelper.class.getSimpleName();

	/**
	 * Codes 1 to 3 select a dialog. Any other code, including 0, shows nothing, and a null
	 * activity is ignored.
	 */
	public void showPolicyErrorDialog(int errorCode, FragmentActivity sourceActivity) {
		if (sourceActivity == null){
			return;
		}

		int dialogTitleStringRes;
		int dialogMessageStringRes;

		switch (errorCode) {
			case 1: // required session
				dialogTitleStringRes = R.string.session_rules_required_session_dialog_title;
				dialogMessageStringRes = R.string.session_rules_required_session_dialog_message;
				break;
			case 2: // remove error
				dialogTitleStringRes = R.string.session_rules_associated_session_remove_error_dialog_title;
				dialogMessageStringRes = R.string.session_rules_associated_session_remove_error_dialog_message;
				break;
			case 3: // add error
				dialogTitleStringRes = R.string.session_rules_associated_session_add_error_dialog_title;
				dialogMessageStringRes = R.string.session_rules_associated_session_add_error_dialog_message;
				break;
			default:
				return;
		}

		// An IllegalStateException from building or showing the dialog is logged and the dialog is
		// not shown.
		try {
			AlertDialogFragment dialogFragment = AlertDialogFragment.buildDialog(dialogTitleStringRes, dialogMessageStringRes, R.string.universal_ok, null);
			dialogFragment.show(sourceActivity.getSupportFragmentManager());
		} catch (IllegalStateException e) {
			CCLogger.error(TAG, "showPolicyErrorDialog", "IllegalStateException", e);
		}

	}

	/**
	 * Returns 0 when session rules are off in either the application settings or the event, or
	 * when no policy blocks the add. Returns 3 at the first associated-session policy whose
	 * applied count has reached its maximum.
	 */
	public int isAddingSessionAllowed(String itemOid) {
		int result = 0;

		if(!ApplicationSettings.isFeatureEnabled("session_rules") || !Event.isFeatureEnabled(Event.Feature.SESSION_RULES)) {
			return result;
		}

		List<EntityPolicy> entityPolicies = getEntityPolicies("activities", itemOid);

		for(EntityPolicy policy : entityPolicies){

			if(!policy.isAssociatedSession()
					|| (policy.getNumOfScheduleItemsApplied() < policy.getMaximum())){
				continue;
			}
			result = 3;

			break;
		}

		return result;
	}

	/**
	 * The first policy in row order decides the result. A required-session policy gives 1 at once,
	 * even if a later policy would give 2.
	 */
	public int isRemovingFromScheduleAllowed(String itemOid) {
		int result = 0;

		if(!ApplicationSettings.isFeatureEnabled("session_rules") || !Event.isFeatureEnabled(Event.Feature.SESSION_RULES)) {
			return result;
		}

		List<EntityPolicy> entityPolicies = getEntityPolicies("activities", itemOid);


		for(EntityPolicy policy : entityPolicies){

			if(policy.isRequiredSession()){
				// If we find one required session policy, then we can avoid more work, and bail out as fast as possible
				result = 1;
				break;
			}
			else if(!policy.isAssociatedSession()
					|| (policy.getNumOfScheduleItemsApplied() > policy.getMinimum())){
				// Not an associated-session rule, or removal keeps it above its minimum
				continue;
			}

			result = 2;
			// Stop at the first associated-session policy already at its minimum; later policies are not checked
			break;
		}

		return result;
	}

	/**
	 * @param sessionOid session for item to be added or removed
	 * @param isAdding if true, the intent is to add the item, otherwise the intent is to remove the item
	 * @return 0 if the requested action is allowed, otherwise the error type (1 required session, 2 remove error,
	 * 3 add error).  This will always fail on the first issue.
	 */
	public int allowAddOrRemoveSession(String sessionOid, boolean isAdding) {
		return isAdding ? isAddingSessionAllowed(sessionOid) : isRemovingFromScheduleAllowed(sessionOid);
	}



	/**
	 *
	 * @param entityType of entity you are looking for
	 * @param entityOid id of the specific type you are looking for
	 * @return all EntityPolicies associated with the given entity
	 */
	protected List<EntityPolicy> getEntityPolicies(String entityType, String entityOid) {
		// Only the column names are formatted into the SQL; the type and oid values are bound as
		// arguments.
		String query = String.format(
				"SELECT entity_policies.* FROM entity_policies JOIN entity_policy_memberships ON entity_policies.oid = entity_policy_memberships.entity_policy_oid WHERE %s = ? AND %s = ?;",
				"entity_type", "entity_oid");

		Cursor cursor = null;
		try {
			List<EntityPolicy> entityPolicies = new ArrayList<EntityPolicy>();

			// An empty type or oid returns an empty list without querying.
			if (!TextUtils.isEmpty(entityType) && !TextUtils.isEmpty(entityOid)) {
				cursor = StorageManager.getInstance().getDatabaseQueryHelper().cursorForRawQuery(query, new String[] { entityType, entityOid });
				if (cursor != null && cursor.moveToFirst()) {
					do {
						ContentValues cv = new ContentValues();
						DatabaseUtils.cursorRowToContentValues(cursor, cv);
						EntityPolicy entityPolicy = new EntityPolicy(cv);
						entityPolicies.add(entityPolicy);
					}
					while (cursor.moveToNext());
				}
			}

			return entityPolicies;
		}
		finally {
			if (cursor != null)
				cursor.close();
		}
	}
}
