/*
 * A serializable message envelope that pairs a Header with a string payload. The Builder gathers
 * type, xid and payload but creates the Header only in build. As a result, the Header constructor
 * supplies a generated xid when none or a blank one was given, and it sets the timestamp at build
 * time rather than when the builder was filled. Fields are public as well as exposed through
 * accessors.
 */
package com.autonavi.socolframework.redis.mq.protocol;

import java.io.Serializable;

public class Delivery implements Serializable {
    private static final long serialVersionUID = 1L;

    public Header header;
    public String payload;

    private Delivery() {
    }

    public Delivery(Header header, String payload) {
        this.header  = header;
        this.payload = payload;
    }

    public static Builder newBuilder() {
        return new Builder();
    }

    public Header getHeader() {
        return header;
    }

    public String getPayload() {
        return payload;
    }

    public void setHeader(Header header) {
        this.header = header;
    }

    public void setPayload(String payload) {
        this.payload = payload;
    }

    @Override
    public String toString() {
        return "Delivery(header=" + this.getHeader() + ", payload=" + this.getPayload() + ")";
    }

    public static class Builder {
        String type;
        String xid;
        String payload;

        private Builder() {}

        public Builder type(String type) {
            this.type = type;
            return this;
        }

        public Builder xid(String xid) {
            this.xid = xid;
            return this;
        }

        public Builder payload(String payload) {
            this.payload = payload;
            return this;
        }
        
        /**
         * Each build makes a new Header, so reusing one builder yields Deliveries with separate
         * headers and fresh timestamps.
         */
        public Delivery build() {
        	return new Delivery(new Header(type, xid), payload);
        }
        
        public String getType() {
            return type;
        }

        public String getXid() {
            return xid;
        }

        public String getPayload() {

			return payload;
        }
    }
}
