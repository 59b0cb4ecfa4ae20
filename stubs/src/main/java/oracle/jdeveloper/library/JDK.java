// Stand-in for the JDeveloper extension API, which only the JDeveloper host supplies.
package oracle.jdeveloper.library;

import java.net.URL;

/**
 * A JDK known to the IDE, by its bin directory.
 */
public class JDK {
    private final URL sdkBinDir;

    public JDK(URL sdkBinDir) {
        this.sdkBinDir = sdkBinDir;
    }

    public URL getSDKBinDir() {
        return sdkBinDir;
    }
}
