package com.pelnenix.bearing.client.model;

/**
 * A person the user can share contact details with or keep as a contact.
 */
public interface IContact {
}
