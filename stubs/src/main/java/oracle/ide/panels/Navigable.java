// Stand-in for the JDeveloper extension API, which only the JDeveloper host supplies.
package oracle.ide.panels;

/**
 * A page of a settings dialog: its label and the panel class that shows it.
 */
public class Navigable {
    private final String label;
    private final Class panelClass;

    public Navigable(String label, Class panelClass) {
        this.label = label;
        this.panelClass = panelClass;
    }

    public String getLabel() {
        return label;
    }

    public Class getPanelClass() {
        return panelClass;
    }
}
