// Stand-in for the JDeveloper extension API, which only the JDeveloper host supplies.
package oracle.ide;

/**
 * Told when the IDE has loaded its addins and when its main window opens and closes.
 */
public interface IdeListener {

    void addinsLoaded(IdeEvent event);

    void mainWindowOpened(IdeEvent event);

    void mainWindowClosing(IdeEvent event);
}
