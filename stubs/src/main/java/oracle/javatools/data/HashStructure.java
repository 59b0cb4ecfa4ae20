// Stand-in for the JDeveloper extension API, which only the JDeveloper host supplies.
package oracle.javatools.data;

import java.util.HashMap;

/**
 * A map of settings values by name.
 */
public class HashStructure extends HashMap<String, Object> {

    public static HashStructure newInstance() {
        return new HashStructure();
    }
}
