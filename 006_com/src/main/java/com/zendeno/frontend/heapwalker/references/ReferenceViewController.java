/*
 * Contract for a reference view controller. It takes and clears a PanelState source and toggles
 * activity, search and expansion. It supplies a default action, menu entries, a label and toolbar
 * contents, and exposes held class data through ObjectHolder.
 */
package com.zendeno.frontend.heapwalker.references;

import com.zendeno.frontend.heapwalker.views.state.PanelState;

import javax.swing.Action;
import javax.swing.Box;
import javax.swing.JPopupMenu;

public interface ReferenceViewController extends ObjectHolder {
    
    void setActive(boolean active);

    void setSource(PanelState source);

    void clearSource(PanelState criteria);

    void refreshActions();

    void setSearchable(boolean searchable);
    
    void updateTitle();

    Action getDefaultAction();
    
    void populateMenu(JPopupMenu menu);
    
    String getLabel();

    void setExpanded(boolean expand);

    boolean isEmpty();

    void addToolbar(Box box);
    
    void removeToolbar(Box box);

    void dispose();

    void reset();
}
