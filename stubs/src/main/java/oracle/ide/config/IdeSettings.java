// Stand-in for the JDeveloper extension API, which only the JDeveloper host supplies.
package oracle.ide.config;

import java.util.ArrayList;
import java.util.List;

import oracle.ide.panels.Navigable;

/**
 * The IDE's preferences dialog and the pages registered in it.
 */
public class IdeSettings {
    private static final List<Navigable> PAGES = new ArrayList<>();

    public static synchronized void registerUI(Navigable navigable) {
        PAGES.add(navigable);
    }

    public static synchronized Navigable[] getRegisteredUI() {
        return PAGES.toArray(new Navigable[0]);
    }
}
