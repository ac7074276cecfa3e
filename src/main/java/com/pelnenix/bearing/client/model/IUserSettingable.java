/*
 * Separates settings that belong to the user from configuration settings.
 */
package com.pelnenix.bearing.client.model;

/**
 * A setting that is the user's own rather than the app's or the event's configuration.
 */
public interface IUserSettingable {
    boolean getIsUserSetting();
}
