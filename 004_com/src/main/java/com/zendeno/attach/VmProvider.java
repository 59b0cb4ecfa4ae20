package com.zendeno.attach;

import com.zendeno.attach.hotspot.HsperfdataProvider;

import java.io.IOException;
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
        HOTSPOT("h");

        private final String name;

        VmType(String name) {
            this.name = name;
        }

        public VmProvider getAttachProvider() {
            return HsperfdataProvider.INSTANCE;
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

    public abstract AttachConnection attach(int pid, String address, boolean isAgentAddress) throws IOException, AttachFailedException;
}
