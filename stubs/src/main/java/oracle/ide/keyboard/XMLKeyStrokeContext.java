// Stand-in for the JDeveloper extension API, which only the JDeveloper host supplies.
package oracle.ide.keyboard;

import java.util.HashSet;
import java.util.Set;

/**
 * A named group of actions that keystrokes can be assigned to.
 */
public class XMLKeyStrokeContext {
    private final String name;

    public XMLKeyStrokeContext(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public Set getAllActions(boolean fromPopup) {
        return new HashSet();
    }
}
