/*
 * Immutable result of a web license check, holding a status type and, depending on the
 * constructor, a cause, a delay or a list of detail strings with a user count. getMessage turns it
 * into a localized text through LicenseConfigMessages and caps the listed details at
 * MAX_USERS_REPORTED.
 */
package com.welneria.framework.license.web;

import com.welneria.framework.license.LicenseConfigMessages;

import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

public class WebLicenseStatus {

    public static enum StatusType {
        OK,
        CAPACITY_REACHED,
        NO_CONNECTION,
        UNKNOWN_KEY,
        KICKED,
        USER_CANCELLED,
        FORBIDDEN_IP,
        CUSTOM_ERROR
    }

    public static final long UNSET_VALUE = -1;
    /**
     * Read once from the system property ejt.maxUsersReported, defaulting to 20; it caps how many
     * detail entries appear in a message.
     */
    private static final int MAX_USERS_REPORTED = Integer.getInteger("ejt.maxUsersReported", 20);

    private final StatusType type;
    private final Throwable cause;
    private final long delayMillis;
    private final List<String> errorDetails;
    /**
     * -1 means no count was given; only the capacity constructor sets a real value.
     */
    private final int count;

    public WebLicenseStatus(StatusType type) {
        this(type, null, 0L);
    }

    public WebLicenseStatus(StatusType type, Throwable t, long delayMillis) {
        this.type = type;
        this.cause = t;
        this.errorDetails = Collections.emptyList();
        this.delayMillis = delayMillis;
        this.count = -1;
    }

    /**
     * Capacity-reached status, where count is the number of active users and may be larger than
     * the list of names.
     */
    public WebLicenseStatus(List<String> errorDetails, int count) {
        this.count = count;
        this.type = StatusType.CAPACITY_REACHED;
        this.cause = null;
        this.delayMillis = 0L;
        this.errorDetails = errorDetails;
    }

    public WebLicenseStatus(List<String> errorDetails) {
        this.type = StatusType.CUSTOM_ERROR;
        this.cause = null;
        this.delayMillis = 0L;
        this.errorDetails = errorDetails;
        this.count = -1;
    }

    public StatusType getType() {
        return type;
    }

    public Throwable getCause() {
        return cause;
    }

    public long getDelayMillis() {
        return delayMillis;
    }

    @Override
    public String toString() {
        return "WebLicenseStatus{" +
                "type=" + type +
                ", throwable=" + cause +
                ", errorDetails=" + errorDetails +
                '}';
    }

    /**
     * Returns null for OK and for USER_CANCELLED, since neither has a case here, so callers must
     * handle a null message.
     */
    public String getMessage() {
        String result = null;
        switch (type) {
            case OK:
                break;
            case UNKNOWN_KEY:
                result = LicenseConfigMessages.getMessage("web.license.unknown.key");
                break;
            case CUSTOM_ERROR:
                result = LicenseConfigMessages.getMessage("web.license.custom.error", errorDetails.stream().limit(MAX_USERS_REPORTED).collect(Collectors.joining(", ")));
                break;
            case FORBIDDEN_IP:
                result = LicenseConfigMessages.getMessage("web.license.ip.not.allowed");
                break;
            case KICKED:
                result = LicenseConfigMessages.getMessage("web.license.kicked");
                break;
            case CAPACITY_REACHED:
                // An explicit count wins over the list size; for example, count 25 with 30 names
                // reports 25 users and lists only the first 20 names.
                int numActiveUsers = count > -1 ? count : errorDetails.size();
                result = LicenseConfigMessages.getMessage("web.license.capacity.reached", numActiveUsers,
                        errorDetails.stream().limit(MAX_USERS_REPORTED).collect(Collectors.joining(", ")));
                break;
            case NO_CONNECTION:
                result = LicenseConfigMessages.getMessage("web.license.communication.error");
                break;
        }
        return result;
    }
}
