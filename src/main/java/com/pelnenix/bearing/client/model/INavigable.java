/*
 * Exposes the URL used when opening a screen for this object.
 */
package com.pelnenix.bearing.client.model;

/**
 * Something that opens a screen: its nx:// URL.
 */
public interface INavigable {
    String getUrl();
}
