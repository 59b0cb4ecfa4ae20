// Stand-in for the IDE's run executor (Run, Debug, Profile), which only the IntelliJ IDEA host supplies.
package com.intellij.execution;

import javax.swing.Icon;

public abstract class Executor {
    public abstract String getId();

    public abstract String getToolWindowId();

    public abstract Icon getToolWindowIcon();

    public abstract Icon getIcon();

    public abstract Icon getDisabledIcon();

    public abstract String getDescription();

    public abstract String getActionName();

    public abstract String getStartActionText();

    public abstract String getContextActionId();

    public abstract String getHelpId();
}
