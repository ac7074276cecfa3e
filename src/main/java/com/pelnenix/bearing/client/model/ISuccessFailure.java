package com.pelnenix.bearing.client.model;

/**
 * A delegate told of the end of a load (see MapInflateManager.loadSingleMap).
 */
public interface ISuccessFailure {
}
