/*
 * Defines the attach and listing contract for each VM kind and merges the listings of the HotSpot
 * and OpenJ9 providers. VmType ties each short code to its provider, dump suffix, label and
 * dumpable flag, and decodes codes passed on command lines.
 */
package com.zendeno.attach;

import com.zendeno.attach.hotspot.AttachException;
import com.zendeno.attach.openj9.OpenJ9AttachProvider;
import com.zendeno.attach.process.TempDirLocator;
import com.zendeno.attach.process.VmDescriptorStore;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public abstract class AttachProvider {
    public enum SessionScope {
        CURRENT_SESSION_ONLY,
        OTHER_SESSIONS_EXCEPT_0,
        ALL_SESSIONS
    }

    public abstract AttachSession attach(int pid, String hstPath, boolean attachImpersonate, boolean namespacedMount) throws IOException, AttachException;

    public abstract List<JvmInfo> listVms(String hstPath, SessionScope sessionScope);

    public static List<JvmInfo> listAllVms(SessionScope sessionScope) {
        // Lists with no temp dir override and records the result in VmDescriptorStore before
        // returning it.
        final List<JvmInfo> result = listVmsIn(null, sessionScope);
        VmDescriptorStore.store(result);
        return result;
    }

    public static List<JvmInfo> listVmsIn(String tmpDir, SessionScope sessionScope) {
        // HotSpot entries come first, followed by OpenJ9 entries, in one new mutable list.
        final List<JvmInfo> result = new ArrayList<JvmInfo>(TempDirLocator.INSTANCE.listVms(tmpDir, sessionScope));
        result.addAll(OpenJ9AttachProvider.INSTANCE.listVms(tmpDir, sessionScope));
        return result;
    }

    public enum VmType {
        HOTSPOT("h", TempDirLocator.INSTANCE, ".hprof", "HPROF", true),
        OPENJ9("o", OpenJ9AttachProvider.INSTANCE, ".phd", "PHD", false);

        /**
         * Cached once because values() returns a fresh array copy on each call.
         */
        private static final VmType[] VALUES = values();

        private final String code;
        private final AttachProvider provider;
        private final String dumpSuffix;
        private final String label;
        private final boolean dumpable;

        VmType(String code, AttachProvider provider, String dumpSuffix, String label, boolean dumpable) {
            this.code = code;
            this.provider = provider;
            this.dumpSuffix = dumpSuffix;
            this.label = label;
            this.dumpable = dumpable;
        }

        public String getCode() {
            return code;
        }

        public AttachProvider getProvider() {
            return provider;
        }

        public String getDumpSuffix() {
            return dumpSuffix;
        }

        public String getLabel() {
            return label;
        }

        public boolean isDumpable() {
            return dumpable;
        }

        /**
         * Unknown or null codes fall back to HOTSPOT: "o" gives OPENJ9, while "h", "x" and null
         * all give HOTSPOT.
         */
        public static VmType fromCode(String code) {
            for (VmType type : VALUES) {
                if (type.code.equals(code)) {
                    return type;
                }
            }
            return HOTSPOT;
        }
    }
}
