/*
 * Checks Paginator page counts, zero-based pages and the clamping of out-of-range page numbers.
 */
package cattura.web.api.vos;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import org.junit.jupiter.api.Test;

class PaginatorTest {
    @Test
    void pagesAndClampsPageNumbers() {
        Paginator paginator = new Paginator(IntStream.range(0, 25).boxed().collect(Collectors.toList()), 10);
        // 25 items at 10 per page round up to 3 pages.
        assertEquals(3, paginator.getNumPages());
        assertEquals(25, paginator.getTotal());
        // Pages count from 0, so page 1 holds items 10 to 19.
        assertEquals(List.of(10, 11, 12, 13, 14, 15, 16, 17, 18, 19), paginator.getPage(1));
        assertEquals(List.of(20, 21, 22, 23, 24), paginator.getPage(2));
        // A page past the end gives the last page, and a negative page gives page 0.
        assertEquals(List.of(20, 21, 22, 23, 24), paginator.getPage(9));
        assertEquals(0, paginator.getPage(-1).get(0));
        Paginator empty = new Paginator(List.of(), 10);
        // An empty list has no pages, and any page of it is empty.
        assertEquals(0, empty.getNumPages());
        assertEquals(List.of(), empty.getPage(3));
    }
}
