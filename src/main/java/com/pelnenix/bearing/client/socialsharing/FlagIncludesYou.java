package com.pelnenix.bearing.client.socialsharing;

/**
 * A shared item that the user may have flagged.
 */
public interface FlagIncludesYou {

    /** @return whether the user flagged the item */
    boolean getFlagIncludesYou();
}
