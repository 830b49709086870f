/*
 * Carries a zero-based page number and a page size. Both are fixed at construction, and neither is
 * range-checked here.
 */
package com.autonavi.socolframework.data.support;

/**
 * 分页请求: 页码(从0开始)和每页条数
 */
public class PagedRequest {

    private final int pageNumber;
    private final int pageSize;

    public PagedRequest(int pageNumber, int pageSize) {
        this.pageNumber = pageNumber;
        this.pageSize = pageSize;
    }

    public int getPageNumber() {
        return pageNumber;
    }

    public int getPageSize() {
        return pageSize;
    }
}
