/*
 * Checks conversion between this package's paging types and Spring Data's. A PagedRequest becomes
 * a Pageable with the same numbers, a Page becomes a Paged, and a null Page gives null.
 */
package com.autonavi.socolframework.data.support;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.util.Arrays;

import org.junit.Test;
import org.springframework.data.domain.Page;
import org.springframework.data.domain.PageImpl;
import org.springframework.data.domain.PageRequest;
import org.springframework.data.domain.Pageable;

public class PagedUtilTest {

    @Test
    public void convertsRequestToPageableAndPageToPaged() {
        Pageable pageable = PagedUtil.initFrom(new PagedRequest(2, 10));
        assertEquals(2, pageable.getPageNumber());
        assertEquals(10, pageable.getPageSize());

        // Page 1 of size 2 holding 2 items out of 7; the Paged must keep the total of 7, not the
        // page's item count.
        Page<String> page = new PageImpl<String>(Arrays.asList("a", "b"), new PageRequest(1, 2), 7);
        Paged<String> paged = PagedUtil.initFrom(page);
        assertEquals(Arrays.asList("a", "b"), paged.getContent());
        assertEquals(1, paged.getPagedRequest().getPageNumber());
        assertEquals(2, paged.getPagedRequest().getPageSize());
        assertEquals(7, paged.getTotal());

        // The cast chooses the Page overload of initFrom.
        assertNull(PagedUtil.initFrom((Page<String>) null));
    }
}
