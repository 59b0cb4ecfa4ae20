// Stand-in for the installer runtime's com.install4j.api.actions.AbstractUninstallAction (not the real product): only the members this project calls.
package com.install4j.api.actions;

import com.install4j.api.context.UninstallerContext;
import com.install4j.api.context.UserCanceledException;

public abstract class AbstractUninstallAction {

    public abstract boolean uninstall(UninstallerContext context) throws UserCanceledException;
}
