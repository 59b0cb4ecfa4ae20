/*
 * Supplies a sort menu's title and sort actions, plus queries for the selected index and the
 * option count.
 */
package com.zendeno.frontend.stacktrace;

import com.zendeno.frontend.ui.stacktrace.actions.SortAction;

import java.util.List;

public interface SortOptionsProvider {

    String getTitle();

    List<SortAction> getOptions();

    boolean isOptionSelected(int index, boolean state);

    int getSelectedIndex();

    int getOptionCount();
}
