/*
 * Lists the two hub environments a build can be set to, with no fields or methods.
 */
package com.pelnenix.util;

/**
 * The hub environment that a build talks to, named by the string resource cc_environment.
 */
public enum Environment {
    PRODUCTION,
    STAGING
}
