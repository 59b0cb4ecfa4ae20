package com.install4j.script;

import com.install4j.runtime.installer.platform.win32.Win32Services;

import java.io.File;
import java.io.IOException;

public class I4jScript_Internal_0 {
    private static final long serialVersionUID = 1L;

    /**
     * Strips at most one leading and one trailing double quote, each on its own, so an unbalanced
     * quote is still removed; null passes through unchanged.
     */
    private static String removeQuotes(String str) {
        String result = str;
        if (result != null) {
            if (result.startsWith("\"")) {
                result = result.substring(1);
            }
            if (result.endsWith("\"")) {
                result = result.substring(0, result.length() - 1);
            }
        }
        return result;
    }

    static void uninstallHelper(File canonicalFile) throws IOException {
        // check every numbered helper service and remove those that run the given executable
        int index = 1;
        // Probes indices 1 to 99; the first service has no number suffix, later ones are named
        // with a space and the index, e.g. index 3 gives "ZendeNo Helper 3".
        while (index < 100) {
            try {
                String serviceId = "ZendeNo Helper" + (index == 1 ? "" : " " + index);
                // A service that does not exist throws ServiceException, which the outer catch
                // swallows so the scan continues with the next index.
                File serviceExecutable = new File(removeQuotes(Win32Services.getServiceBinary(serviceId)));
                if (serviceExecutable.getCanonicalFile().equals(canonicalFile)) {
                    try {
                        // A failed stop is ignored so the uninstall is still attempted, e.g. when
                        // the service is not running.
                        Win32Services.stopService(serviceId);
                    } catch (Win32Services.ServiceException e) {
                        // ignore exception
                    }
                    Win32Services.uninstallService(serviceId);
                }
            } catch (Win32Services.ServiceException e) {
                // ignore exception
            }
            index++;
        }
    }
}
