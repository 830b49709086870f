/*
 * Contract for entities that record both a creation time and a last-modification time as Date
 * values.
 */
package com.autonavi.socolframework.data.support;

import java.util.Date;

/**
 * 带创建时间和修改时间的可审计接口
 * 
 *
 */
public interface OperateTimeAuditable {

    void setCreateTime(Date createTime);

    Date getCreateTime();

    void setModifyTime(Date modifyTime);

    Date getModifyTime();
}
