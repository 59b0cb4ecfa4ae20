/*
 * Immutable result of a license server exchange: a status type, an optional cause and the users
 * reported when capacity is reached.
 */
package com.welneria.framework.weblicense;

import java.util.Collections;
import java.util.List;

public class LicenseStatus {
    public enum Type {
        OK, CAPACITY_REACHED, NO_CONNECTION, UNKNOWN_KEY, USER_CANCELLED
    }

    private final Type status;
    private final Throwable throwable;
    private final List<String> otherUsers;

    public LicenseStatus(Type status) {
        this(status, null);
    }

    /**
     * Sets an empty immutable list, so statuses built through this constructor never return null
     * from getOtherUsers.
     */
    public LicenseStatus(Type status, Throwable throwable) {
        this.status = status;
        this.throwable = throwable;
        this.otherUsers = Collections.emptyList();
    }

    /**
     * Always yields CAPACITY_REACHED, and it stores the given list as is.
     */
    public LicenseStatus(List<String> otherUsers) {
        this.status = Type.CAPACITY_REACHED;
        this.throwable = null;
        this.otherUsers = otherUsers;
    }

    public Type getStatus() {
        return status;
    }

    public Throwable getThrowable() {
        return throwable;
    }

    public List<String> getOtherUsers() {
        return otherUsers;
    }

    @Override
    public String toString() {
        return "WebLicenseStatus{" +
                "type=" + status +
                ", throwable=" + throwable +
                ", otherUsers=" + otherUsers +
                '}';
    }
}
