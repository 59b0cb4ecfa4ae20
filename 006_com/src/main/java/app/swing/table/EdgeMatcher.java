package app.swing.table;

/**
 * An interface to test a spec together with a dialog element.
 */
public interface EdgeMatcher {

    /**
     * Tests the given spec and dialog element and returns the result.
     * @param edge The spec to test.
     * @param fieldMap The dialog element to test.
     */
    boolean matches(CellEditorSpec edge, DialogContent fieldMap);
}
