package layout.force;

/**
 * Callback that receives the layout data of a force directed layout.
 */
public interface LayoutVisitor {
    /**
     * Receives the layout data provider of the visited layout.
     */
    void visitLayout(LayoutDataProvider graphState);
}
