// Stand-in for the JDeveloper extension API, which only the JDeveloper host supplies.
package oracle.ide.runner;

/**
 * The item a context menu's run command runs, chosen while the menu shows.
 */
public class RunnableItem {
    private static Object current;

    public static void set(Object item) {
        current = item;
    }

    public static Object get() {
        return current;
    }

    public static void reset() {
        current = null;
    }
}
