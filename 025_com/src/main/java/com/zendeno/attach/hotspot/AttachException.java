/*
 * Checked exception family for attach failures, split into subclasses so callers such as
 * HsperfdataProvider.list can treat each kind differently: print permission problems, fall back on
 * unsupported targets, and stay quiet on inaccessible monitors.
 */
package com.zendeno.attach.hotspot;

public class AttachException extends Exception {
    public AttachException(String message) {
        super(message);
    }

    public static class AttachPermissionException extends AttachException {
        public AttachPermissionException(String message) {
            super(message);
        }
    }

    public static class UnsupportedAttachException extends AttachException {
        public UnsupportedAttachException(String message) {
            super(message);
        }
    }

    public static class MonitorsNotAccessibleException extends AttachException {
        public MonitorsNotAccessibleException() {
            super("Monitors not accessible");
        }
    }
}
