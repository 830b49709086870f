package com.autonavi.socolframework.data.support;

/**
 * 根据其它对象中的信息来更新本对象
 * 
 *
 * @param <T> 根据哪种实体类型更新当前实体
 */
public interface UpdateFrom<T> {
    /**
     * Takes and returns the source type T, not the implementing type.
     */
    T updateFrom(T from);
}
