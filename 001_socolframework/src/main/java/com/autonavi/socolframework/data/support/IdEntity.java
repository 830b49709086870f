package com.autonavi.socolframework.data.support;

import java.io.Serializable;

/**
 * 带主键的实体接口
 * @param <T> 主键类型
 */
public interface IdEntity<T> extends Serializable {

    /**
     * Entities are Serializable, so the id type T must serialize too.
     */
    void setId(T id);

    T getId();
}
