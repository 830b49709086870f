/*
 * Message metadata: a type, an id (xid) and a creation time in epoch milliseconds. The typed
 * constructors guarantee a non-blank xid and set the timestamp. The no-arg constructor leaves xid
 * null and timestamp 0.
 */
package com.autonavi.socolframework.redis.mq.protocol;

import java.io.Serializable;

public class Header implements Serializable {
    private static final long serialVersionUID = 1L;

    public String type;
    public String xid;
    public long	timestamp;
    
	public Header() {
    }

    public Header(String type) {
        this(type, XidUtil.next());
    }

    public Header(String type, String xid) {
        this.type 	= type;
        // Blank ids are replaced: " " trims to an empty string, so a new id from XidUtil is used
        // instead.
        this.xid  	= (xid == null || "".equals(xid.trim())) ? XidUtil.next() : xid;
        this.timestamp	=	System.currentTimeMillis();
    }

    public String getType() {
        return type;
    }

    public String getXid() {
        return xid;
    }
    
    public long getTimestamp() {
    	return timestamp;
    }

    public void setType(String type) {
        this.type = type;
    }

    public void setXid(String xid) {
        this.xid = xid;
    }
    
    public void setTimestamp(long timestamp) {
    	this.timestamp	=	timestamp;
    }

    @Override
    public String toString() {
    	return "Header(type=" + this.getType() + ", xid=" + this.getXid() + ", timestamp=" + this.getTimestamp() + ")";
    }
}
