/*
 * Copies the elements a Guava predicate accepts into a new ordered set, leaving the input
 * unchanged.
 */
package com.pelnenix.util;

import com.google.common.base.Predicate;

import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.Set;

/**
 * Collection helpers.
 */
public class CollectionUtility {

    /**
     * The elements that the predicate accepts, in their order.
     */
    public static <T> Set<T> filter(Collection<T> elements, Predicate<? super T> predicate) {
        // A LinkedHashSet keeps first-seen order and drops repeats: filtering [a, b, a] with an
        // accept-all predicate gives {a, b}.
        Set<T> result = new LinkedHashSet<T>();
        for (T element : elements) {
            if (predicate.apply(element)) {
                result.add(element);
            }
        }
        return result;
    }
}
