// Stand-in for the JDeveloper extension API, which only the JDeveloper host supplies.
package oracle.ide.view;

public interface ViewSelectionListener {

    void viewSelectionChanged(ViewSelectionEvent event);
}
