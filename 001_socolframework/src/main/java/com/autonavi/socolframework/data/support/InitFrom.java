package com.autonavi.socolframework.data.support;

/**
 * 根据其它对象中的信息来实例化本对象
 * 
 *
 * @param <T> 根据哪种实体类型转换成当前实体
 */
public interface InitFrom<T> {
    /**
     * 根据其它对象中的信息来实例化本对象
     * 
     * @param from 信息来源对象
     */
    void initFrom(T from);
}
