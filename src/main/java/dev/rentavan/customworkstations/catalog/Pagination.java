package dev.rentavan.customworkstations.catalog;

import java.util.List;
import java.util.Objects;

public final class Pagination {
    private Pagination() {
    }

    /**
     * Splits {@code values} into one clamped zero-based page.
     *
     * @param values source entries
     * @param requestedPage requested zero-based page index
     * @param pageSize positive page size
     * @param <T> entry type
     * @return clamped immutable page
     */
    public static <T> Page<T> page(List<T> values, int requestedPage, int pageSize) {
        Objects.requireNonNull(values, "values");
        if (pageSize < 1) {
            throw new IllegalArgumentException("pageSize must be positive");
        }
        if (values.isEmpty()) {
            return new Page<>(List.of(), 0, 0, false, false);
        }
        int pageCount = ((values.size() - 1) / pageSize) + 1;
        int pageIndex = Math.clamp(requestedPage, 0, pageCount - 1);
        int fromIndex = pageIndex * pageSize;
        int toIndex = Math.min(fromIndex + pageSize, values.size());
        return new Page<>(
                values.subList(fromIndex, toIndex),
                pageIndex,
                pageCount,
                pageIndex > 0,
                pageIndex + 1 < pageCount
        );
    }
}
