/*
 * Connects native-library loading to the agent's native method registry and turns packed native
 * result codes into IOExceptions.
 */
package com.zendeno.core.util;

import com.zendeno.platform.NativeLibraryLoader;
import com.zendeno.agent.NativeAgentMethods;

import java.io.IOException;

public class NativeSupport {

    static {
        NativeAgentMethods.INITIALIZER = new NativeAgentMethods.Initializer() {
            public void initialize() {
                new NativeLibraryLoader().loadLibrariesOnce();
            }
        };
    }

    public static void registerAgent(Class clazz, int majorVersion) {
        NativeAgentMethods.register(clazz, majorVersion);
    }

    public static void checkResult(long result, String message) throws IOException {
        if (result != 0) {
            // Any nonzero result is a failure. The low and high 32-bit halves are shown as signed
            // ints, so 0x0000000200000005 gives "message: 5, 2".
            throw new IOException(message + ": " + (int) (result & 0xFFFFFFFFL) + ", " + (int) (result >> 32 & 0xFFFFFFFFL));
        }
    }

    public static void checkResultFormat(long result, String message, Object... formatArgs) throws IOException {
        if (result != 0) {
            checkResult(result, String.format(message, formatArgs));
        }
    }
}
