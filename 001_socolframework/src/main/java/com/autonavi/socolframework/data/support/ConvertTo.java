package com.autonavi.socolframework.data.support;

/**
 * 将本实体转换为目标类型的实体
 *
 * @param <T> 要转换的目标实体类型
 */
public interface ConvertTo<T> {

    /**
     * The caller supplies the target instance; the converted entity is returned.
     */
    T convertTo(T target);
}
