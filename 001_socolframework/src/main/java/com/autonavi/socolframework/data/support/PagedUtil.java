package com.autonavi.socolframework.data.support;

import org.springframework.data.domain.Page;
import org.springframework.data.domain.PageRequest;
import org.springframework.data.domain.Pageable;

public class PagedUtil {
    /**
     * 封装查询时分页请求为spring data的分页请求对象 Pageable
     */
    public static Pageable initFrom(PagedRequest pagedRequest) {
        // TODO 排序未实现
        // Sorting is not passed on; PageRequest pages start at zero and the number passes through
        // unchanged.
        return new PageRequest(pagedRequest.getPageNumber(), pagedRequest.getPageSize());
    }

    /**
     * 封装查询结果为Paged
     */
    public static <T> Paged<T> initFrom(Page<T> page) {
        // A null page gives null, not an empty Paged.
        if (page == null) {
            return null;
        }
        else {
            return new Paged<>(page.getContent(), new PagedRequest(page.getNumber(), page.getSize()),
                    page.getTotalElements());
        }
    }
}
