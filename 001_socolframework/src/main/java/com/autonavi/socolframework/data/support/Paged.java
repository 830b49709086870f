/*
 * Holds one page of a paged query: that page's items, the request that selected it, and the total
 * count over all pages. All three are fixed at construction.
 */
package com.autonavi.socolframework.data.support;

import java.util.List;

/**
 * 分页查询结果: 当前页内容, 对应的分页请求和总条数
 *
 * @param <T> 内容的类型
 */
public class Paged<T> {

    private final List<T> content;
    private final PagedRequest pagedRequest;
    private final long total;

    public Paged(List<T> content, PagedRequest pagedRequest, long total) {
        this.content = content;
        this.pagedRequest = pagedRequest;
        this.total = total;
    }

    public List<T> getContent() {
        return content;
    }

    public PagedRequest getPagedRequest() {
        return pagedRequest;
    }

    /**
     * Counts every matching item, not just this page: a page of 2 items out of 7 reports 7.
     */
    public long getTotal() {
        return total;
    }
}
