/*
 * Holds the outcome of a license request as a StatusType together with either a throwable and
 * expiry or a list of detail strings and a reported count. getDescription turns the type into a
 * localized message from LicenseConfigMessages, listing details for capacity and custom errors.
 */
package com.welneria.framework.license2;

import com.welneria.framework.license.LicenseConfigMessages;

import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

public class WebLicenseStatus {
    /**
     * Marks no expiry; the one-argument constructor stores 0, not this value.
     */
    public static final long NO_EXPIRY = -1;
    private final StatusType type;
    private final Throwable throwable;
    private final List<String> errorDetails;
    private final long expiry;
    /**
     * -1 means no count was reported, and getDescription then counts errorDetails instead.
     */
    private final int reportedCount;

    /**
     * Caps how many detail strings go into a description; read from the system property
     * ejt.maxUsersReported, default 20.
     */
    private static final int MAX_USERS_REPORTED = Integer.getInteger("ejt.maxUsersReported", 20);

    public WebLicenseStatus(StatusType type) {
        this(type, null, 0);
    }

    public WebLicenseStatus(StatusType type, Throwable e, long expiry) {
        this.type = type;
        this.throwable = e;
        this.errorDetails = Collections.emptyList();
        this.expiry = expiry;
        this.reportedCount = -1;
    }

    /**
     * Used for CAPACITY_REACHED; capacityReached is the count shown, and -1 falls back to the list
     * size.
     */
    public WebLicenseStatus(List<String> errorDetails, int capacityReached) {
        this.reportedCount = capacityReached;
        this.type = StatusType.CAPACITY_REACHED;
        this.throwable = null;
        this.expiry = 0;
        this.errorDetails = errorDetails;
    }

    /**
     * Used for CUSTOM_ERROR, with the details shown in the message.
     */
    public WebLicenseStatus(List<String> errorDetails) {
        this.type = StatusType.CUSTOM_ERROR;
        this.throwable = null;
        this.expiry = 0;
        this.errorDetails = errorDetails;
        this.reportedCount = -1;
    }

    public enum StatusType {OK, CAPACITY_REACHED, NO_CONNECTION, UNKNOWN_KEY, KICKED, USER_CANCELLED, FORBIDDEN_IP, CUSTOM_ERROR}

    public StatusType getType() {
        return type;
    }

    public Throwable getThrowable() {
        return throwable;
    }

    public long getExpiry() {
        return expiry;
    }

    @Override
    public String toString() {
        // Leaves out expiry and the reported count.
        return "WebLicenseStatus{" +
                "type=" + type +
                ", throwable=" + throwable +
                ", errorDetails=" + errorDetails +
                '}';
    }

    /**
     * OK and USER_CANCELLED have no case and return null.
     */
    public String getDescription() {
        switch (type) {
            case CAPACITY_REACHED: {
                // Example: 25 names with no reported count show a count of 25 but list only the
                // first 20 names, comma-separated.
                int count = this.reportedCount > -1 ? this.reportedCount : errorDetails.size();
                return LicenseConfigMessages.getMessage("web.license.capacity.reached",
                        count,
                        errorDetails.stream().limit(MAX_USERS_REPORTED).collect(Collectors.joining(", ")));
            }
            case CUSTOM_ERROR: {
                return LicenseConfigMessages.getMessage("web.license.custom.error",
                        errorDetails.stream().limit(MAX_USERS_REPORTED).collect(Collectors.joining(", ")));
            }
            case FORBIDDEN_IP: {
                return LicenseConfigMessages.getMessage("web.license.ip.not.allowed");
            }
            case NO_CONNECTION: {
                return LicenseConfigMessages.getMessage("web.license.communication.error");
            }
            case UNKNOWN_KEY: {
                return LicenseConfigMessages.getMessage("web.license.unknown.key");
            }
            case KICKED: {
                return LicenseConfigMessages.getMessage("web.license.kicked");
            }
        }
        return null;
    }
}
