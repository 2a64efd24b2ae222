/*
 * Holds one page of items with its position and totals, deriving the page count from the total and
 * page size.
 */
package com.lorvera.platform.common.api;

import java.util.List;

/** One page of a longer list. */
public record PagedResponse<T>(List<T> content, int page, int size, long totalElements, int totalPages) {

    public static <T> PagedResponse<T> of(List<T> content, int page, int size, long total) {
        // Rounds up, so total 101 with size 10 gives (101 + 9) / 10 = 11 pages; a size of 0 or
        // less gives 0 instead of dividing by zero.
        int pages = size > 0 ? (int) ((total + size - 1) / size) : 0;
        return new PagedResponse<>(content, page, size, total, pages);
    }
}
