/*
 * Lets address formatting read the six postal fields of any row type the same way.
 */
package com.pelnenix.bearing.client.model;

/**
 * A row with a postal address (see InformationFormatter.formatAddress).
 */
public interface IAddress {
    String getAddress();

    String getAddress2();

    String getCity();

    String getState();

    String getZipcode();

    String getCountry();
}
