/*
 * Lists the social networks the client knows, each with a lower-case key and a display name.
 * networkFor maps a key string back to a constant, but only for three of the networks.
 */
package com.pelnenix.bearing.client.model;

import com.pelnenix.util.StringUtility;

public enum SocialNetwork {
    TWITTER("twitter"),
    FACEBOOK("facebook"),
    LINKEDIN("linkedin"),
    EMAIL("email"),
    COMPASS("compass"),
    UNSUPPORTED("unsupported");

    String name;
    String capitalizedName;

    /**
     * Only twitter, facebook and linkedin get special display casing; the others reuse the key, so
     * EMAIL displays as "email".
     */
    private SocialNetwork(String name){
        this.name = name;

        if(name.equals("twitter")) {
            this.capitalizedName = "Twitter";
        }
        else if(name.equals("facebook")) {
            this.capitalizedName = "Facebook";
        }
        else if (name.equals("linkedin")) {
            this.capitalizedName = "LinkedIn";
        }
        else {
            this.capitalizedName = name;
        }
    }

    public String getName() {
        return name;
    }

    public String getCapitalizedName() {
        return capitalizedName;
    }

    /**
     * Matching is case-sensitive, and null, empty, "email", "compass" or any other key gives
     * UNSUPPORTED, so networkFor(EMAIL.getName()) does not return EMAIL.
     */
    public static SocialNetwork networkFor(String name) {
        if(StringUtility.isNullOrEmpty(name)) {
            return UNSUPPORTED;
        } else if(name.equals(TWITTER.getName())) {
            return TWITTER;
        } else if(name.equals(FACEBOOK.getName())) {
            return FACEBOOK;
        } else if(name.equals(LINKEDIN.getName())) {
            return LINKEDIN;
        }
        return UNSUPPORTED;
    }
}
