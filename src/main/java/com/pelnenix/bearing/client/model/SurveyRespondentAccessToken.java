/*
 * Keeps each event's survey respondent as an app setting whose name is built from the event oid.
 */
package com.pelnenix.bearing.client.model;

/**
 * Who answers an event's surveys: kept per event in the app setting "survey_respondent_<event oid>",
 * empty for the anonymous user.
 */
public class SurveyRespondentAccessToken {

    private static String settingName(String eventOid) {
        // For event oid abc, the setting name is survey_respondent_abc.
        return "survey_respondent_" + eventOid;
    }

    /** Forgets the event's respondent. */
    public static void clearRespondentForEvent(String eventOid) {
        AppSetting.deleteSettingForName(settingName(eventOid));
    }

    /** Makes the anonymous user the event's respondent, if the event has one. */
    public static void resetRespondentAsAnonymousUserForEvent(String eventOid) {
        // Events with no setting stay without one; only an existing entry is reset.
        if (AppSetting.settingForName(settingName(eventOid)) != null) {
            AppSetting.saveSettingValueForName("", settingName(eventOid));
        }
    }
}
