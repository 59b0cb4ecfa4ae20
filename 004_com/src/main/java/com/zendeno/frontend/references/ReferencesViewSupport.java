/*
 * Declares what a host needs from a references view: taking and updating a ResultState,
 * contributing toolbar and popup items, and exposing its data source, beyond the reference lookup
 * inherited from ReferenceInfoProvider.
 */
package com.zendeno.frontend.references;

import com.zendeno.frontend.MainWindow;
import com.zendeno.frontend.data.source.DataSource;
import com.zendeno.frontend.viewstate.ResultState;

import javax.swing.Action;
import javax.swing.Box;
import javax.swing.JPopupMenu;

public interface ReferencesViewSupport extends ReferenceInfoProvider {
    void setActive(boolean b);
    void setState(ResultState viewState);
    void updateState(ResultState viewState);
    void reload();
    void release();
    Action getAction();
    void addPopupItems(JPopupMenu popup);
    String getTitle();
    void setEditable(boolean b);
    boolean isEnabled();
    void addToolBarItems(Box toolBar);
    void removeToolBarItems(Box toolBar);
    /**
     * Declared separately from reload, release and clear, so each is its own call for
     * implementers.
     */
    void refresh();
    void clear();
    DataSource<MainWindow> getDataSource();

    /**
     * Does nothing by default.
     */
    default void activated() {}
}
