// Stand-in for the JDeveloper extension API, which only the JDeveloper host supplies.
package oracle.ide.keyboard;

import java.util.ArrayList;
import java.util.List;

/**
 * The keystroke contexts of the IDE.
 */
public class KeyStrokeContextRegistry {
    private final List<XMLKeyStrokeContext> contexts = new ArrayList<>();

    public synchronized void addContext(XMLKeyStrokeContext context) {
        contexts.add(context);
    }

    public synchronized XMLKeyStrokeContext[] getContexts() {
        return contexts.toArray(new XMLKeyStrokeContext[0]);
    }
}
