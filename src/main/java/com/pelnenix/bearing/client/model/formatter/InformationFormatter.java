/*
 * Builds display strings from model data: a multi-line postal address and a one-line subtitle of
 * title and organization. The public formatAddress reads six fields from an IAddress and hands
 * them to the private overload. That overload skips null or empty parts and adds newlines or
 * separators only between parts that are present. formatSubtitle works the same way, joining title
 * and organization with a comma.
 */
package com.pelnenix.bearing.client.model.formatter;

import com.pelnenix.bearing.client.model.IAddress;
import com.pelnenix.bearing.client.model.Person;
import com.pelnenix.util.StringUtility;

public class InformationFormatter
{
    public static String formatAddress(IAddress addressObject)
    {
        return formatAddress(addressObject.getAddress(), addressObject.getAddress2(), addressObject.getCity(),
                addressObject.getState(), addressObject.getZipcode(), addressObject.getCountry());
    }

    /**
     * Format the subtitle from a person object, which returns the person's title, and then the organization
     *
     * @param person to use for formatting the subtitle
     * @return formatted subtitle from a person object of a title and organization won't be shown if blank
     */
    public static String formatSubtitle(Person person)
    {
        StringBuilder subTitle = new StringBuilder();

        final String title = person.getTitle();
        if (!StringUtility.isNullOrEmpty(title))
        {
            subTitle.append(title);
        }

        final String organization = person.getOrganization();
        if (!StringUtility.isNullOrEmpty(organization))
        {
            // The comma goes in only when a title was added, so an organization on its own is
            // returned without a separator.
            if (subTitle.length() > 0)
            {
                subTitle.append(", ");
            }

            subTitle.append(organization);
        }

        return subTitle.toString();
    }


    /**
     * The layout is the street lines, then a city, state and zip line, then the country, each
     * block on its own line. For example, "1 Main St", city "Springfield", state "IL" and zipcode
     * "62701" give "1 Main St", a newline, then "Springfield, IL 62701".
     */
    private static String formatAddress(String address1, String address2, String city, String state, String zipcode, String country)
    {
        boolean hasAddress1 = !StringUtility.isNullOrEmpty(address1);
        boolean hasAddress2 = !StringUtility.isNullOrEmpty(address2);
        boolean hasCity = !StringUtility.isNullOrEmpty(city);
        boolean hasState = !StringUtility.isNullOrEmpty(state);
        boolean hasZipcode = !StringUtility.isNullOrEmpty(zipcode);
        boolean hasCountry = !StringUtility.isNullOrEmpty(country);

        StringBuilder formattedAddress = new StringBuilder();
        if (hasAddress1) {
            formattedAddress.append(address1);
        }
        if (hasAddress2) {
            if (hasAddress1) {
                formattedAddress.append("\n");
            }
            formattedAddress.append(address2);
        }

        // One newline separates the street block from whatever follows, even when only a country
        // follows.
        if ((hasAddress1 || hasAddress2) && (hasCity || hasState || hasZipcode || hasCountry)) {
            formattedAddress.append("\n");
        }

        if (hasCity) {
            formattedAddress.append(city);
        }

        if (hasState) {
            if (hasCity) {
                formattedAddress.append(", ");
            }

            formattedAddress.append(state);
        }

        if (hasZipcode) {
            // The space is appended even with no city or state before it, so a zipcode alone
            // yields " 62701".
            formattedAddress.append(" ");
            formattedAddress.append(zipcode);
        }

        if (hasCountry) {
            // The country goes on its own line whenever anything comes before it; with no other
            // parts, it is the whole result.
            if (hasAddress1 || hasAddress2 || hasCity || hasState || hasZipcode) {
                formattedAddress.append("\n");
            }
            formattedAddress.append(country);
        }

        return formattedAddress.toString();
    }
}
