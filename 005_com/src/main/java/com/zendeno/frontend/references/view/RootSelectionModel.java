/*
 * Queries which levels are selected or expanded, and whether all are.
 */
package com.zendeno.frontend.references.view;

public interface RootSelectionModel {

    public boolean isLevelSelected(int level);

    public boolean isLevelExpanded(int level);

    public boolean isAllSelected();

}
