/*
 * Payload with a stored description and type, copyable from any BasePayloadInfo so that different
 * payload kinds can be held as one class and compared by type and description.
 */
package com.zendeno.agent;

public class TypedPayloadInfo extends BasePayloadInfo {

    protected String description;
    protected int payloadType;

    public TypedPayloadInfo() {
    }

    /**
     * Calls merge and then copies the description, type and count from the source.
     */
    public TypedPayloadInfo(BasePayloadInfo spi) {
        merge(spi);
        this.description = spi.getDescription();
        this.payloadType = spi.getType();
        this.count = spi.getCount();
    }

    public String getDescription() {
        return description;
    }

    public int getType() {
        return payloadType;
    }

    /**
     * Equal when type and description match; hashCode combines the same two, so description hash h
     * and type t give 29*h + t.
     */
    public boolean equals(Object other) {
        if (other != null && other instanceof TypedPayloadInfo) {
            BasePayloadInfo bpi = (BasePayloadInfo) other;
            return getType() == bpi.getType() && getDescription().equals(bpi.getDescription());
        }
        return false;
    }

    public int hashCode() {
        return 29 * getDescription().hashCode() + getType();
    }

}
