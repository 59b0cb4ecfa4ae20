package com.zendeno.attach;

import com.zendeno.attach.hotspot.HsperfdataProvider;
import com.zendeno.attach.openj9.OpenJ9AttachProvider;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Lists the JVMs of one kind on this machine and opens attach connections to them.
 */
public abstract class VmProvider {
    public enum SessionScope {
        CURRENT_SESSION_ONLY,
        OTHER_SESSIONS_EXCEPT_0,
        ALL_SESSIONS
    }

    /**
     * The name is what the helper mains take as their first argument.
     */
    public enum VmType {
        HOTSPOT("h", ".hprof", "HPROF", true),
        OPENJ9("o", ".phd", "PHD", false);

        private final String name;
        // heap dump file suffix, heap dump format, and whether heap dumps are taken by attaching
        private final String dumpSuffix;
        private final String dumpFormat;
        private final boolean dumpable;

        VmType(String name, String dumpSuffix, String dumpFormat, boolean dumpable) {
            this.name = name;
            this.dumpSuffix = dumpSuffix;
            this.dumpFormat = dumpFormat;
            this.dumpable = dumpable;
        }

        public VmProvider getAttachProvider() {
            return this == OPENJ9 ? OpenJ9AttachProvider.INSTANCE : HsperfdataProvider.INSTANCE;
        }

        public String getKey() {
            return name;
        }

        public String getProviderName() {
            return dumpSuffix;
        }

        public String getProviderVersion() {
            return dumpFormat;
        }

        public boolean supportsInjection() {
            return dumpable;
        }

        /**
         * An unknown or null key falls back to HOTSPOT, so XML written without a provider reads back.
         */
        public static VmType fromKey(String key) {
            for (VmType type : values()) {
                if (type.name.equals(key)) {
                    return type;
                }
            }
            return HOTSPOT;
        }

        public static VmType fromName(String name) {
            for (VmType type : values()) {
                if (type.name.equals(name)) {
                    return type;
                }
            }
            throw new IllegalArgumentException("unknown VM type " + name);
        }
    }

    public abstract List<VmDescriptor> list(String sessionPath, SessionScope sessionScope);

    /**
     * The JVMs found in the default temp directory: the HotSpot VMs first, then the OpenJ9 VMs.
     */
    public static List<VmDescriptor> listAllVms(SessionScope sessionScope) {
        List<VmDescriptor> result = new ArrayList<>(HsperfdataProvider.INSTANCE.list(null, sessionScope));
        result.addAll(OpenJ9AttachProvider.INSTANCE.list(null, sessionScope));
        return result;
    }

    public abstract AttachConnection attach(int pid, String address, boolean isAgentAddress) throws IOException, AttachFailedException;
}
