/*
 * Serves as the ProfilingConfig that ProfilerRunner creates and hands to the runner base. Its one
 * job here is turning an SDK into the SdkConfig whose parameters ProfilerRunner passes on to build
 * the command. ProfilerSettingsEditor reads and writes its WINDOW, JVMPI and INTERPRETED flags.
 */
package com.zendeno.integrations.idea.runconfig;

import com.intellij.openapi.projectRoots.Sdk;
import com.zendeno.integrations.idea.runner.ProfilingConfig;

import org.jetbrains.annotations.NotNull;

class ProfilerSettings extends ProfilingConfig<SdkConfig> {
    private static final String nullMessage;

    @Override
    @NotNull
    public SdkConfig createConfig(Sdk jdk) {
        try {
            // A new SdkConfig is built on every call, so callers never share one instance; the
            // catch below rethrows unchanged.
            SdkConfig result = new SdkConfig(jdk);
            if (result == null) {
                throw new IllegalStateException(nullMessage);
            }
            return result;
        } catch (IllegalStateException ise) {
            throw ise;
        }
    }

    static {
        // the value is stored XOR-encoded and decoded once at class load
        char[] chars = "".toCharArray();
        int i = 0;
        do {
            int key;
            // The keys repeat every five characters, indexed by position modulo 5.
            switch (i % 5) {
                case 0:
                    key = 101;
                    break;
                case 1:
                    key = 40;
                    break;
                case 2:
                    key = 42;
                    break;
                case 3:
                    key = 65;
                    break;
                default:
                    key = 18;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
            i++;
        } while (i < chars.length);
        nullMessage = new String(chars).intern();
    }
}
