/*
 * Describes what a references view must offer to its host panel: activation, saving and restoring
 * view state, refresh and clear, menu and button contributions, selection control, and a filter
 * source. It also inherits getHeapObject from HeapObjectProvider.
 */
package com.zendeno.frontend.references.view;

import com.zendeno.frontend.FrontendContext;
import com.zendeno.frontend.heap.walker.state.ViewState;
import com.zendeno.frontend.d.display.ViewPanel;

import javax.swing.Action;
import javax.swing.Box;
import javax.swing.JPopupMenu;

public interface ReferencesViewer extends HeapObjectProvider {
    void setActive(boolean active);

    void restoreState(ViewState state);

    void saveState(ViewState state);

    void refresh();

    void clear();

    Action getAction();

    void addMenuItems(JPopupMenu menu);

    String getTitle();

    void setSelectionEnabled(boolean enabled);

    boolean isVisibleInView();

    void addButtons(Box buttonBox);

    void addExtraButtons(Box buttonBox);

    void initialize();

    void dispose();

    ViewPanel<FrontendContext> getFilterSource();

    /**
     * Does nothing by default, so implementers override it only if they need to react to
     * activation.
     */
    default void activated() {}
}
