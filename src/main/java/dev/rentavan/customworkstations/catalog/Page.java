package dev.rentavan.customworkstations.catalog;

import java.util.List;

/**
 * A zero-based page from an immutable list.
 *
 * @param items entries on this page
 * @param pageIndex zero-based page index after clamping
 * @param pageCount total number of non-empty pages
 * @param hasPrevious whether an earlier page exists
 * @param hasNext whether a later page exists
 * @param <T> entry type
 */
public record Page<T>(List<T> items, int pageIndex, int pageCount, boolean hasPrevious, boolean hasNext) {
    public Page {
        items = List.copyOf(items);
    }
}
