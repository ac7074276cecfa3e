package com.pelnenix.bearing.client.util.resource.drawable;

/**
 * Marks a drawable that stands in a view for an image that is still being fetched.
 */
public interface IAsyncDrawable {
}
