// Stand-in for the IDE's extra tab of a run console, which only the IntelliJ IDEA host supplies.
package com.intellij.diagnostic.logging;

import com.intellij.openapi.Disposable;
import com.intellij.openapi.actionSystem.ActionGroup;

import javax.swing.JComponent;
import javax.swing.JPanel;

public abstract class AdditionalTabComponent extends JPanel implements Disposable {
    public abstract String getTabTitle();

    public abstract JComponent getSearchComponent();

    public abstract String getToolbarPlace();

    public abstract JComponent getToolbarContextComponent();

    public abstract boolean isContentBuiltIn();

    public abstract ActionGroup getToolbarActions();

    public abstract JComponent getPreferredFocusableComponent();
}
