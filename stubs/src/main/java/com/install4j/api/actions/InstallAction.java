// Stand-in for the installer runtime's com.install4j.api.actions.InstallAction (not the real product): only the members this project calls.
package com.install4j.api.actions;

import com.install4j.api.context.InstallerContext;
import com.install4j.api.context.UserCanceledException;

public interface InstallAction {

    boolean install(InstallerContext context) throws UserCanceledException;
}
