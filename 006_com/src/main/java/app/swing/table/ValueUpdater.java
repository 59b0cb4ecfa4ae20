package app.swing.table;

import java.util.Map;

/**
 * Interface to update the map from the underlying state.
 */
public interface ValueUpdater {

    /**
     * Applies the update for the given settings, spec and
     * value map.
     */
    void apply(CellContext context, CellEditorSpec setup, Map virtualValueMap);
}
