// Stand-in for the installer runtime's com.install4j.api.screens.AbstractInstallerScreen (not the real product): only the members this project calls.
package com.install4j.api.screens;

/**
 * Base of the project's installer screens; screens override what they need.
 */
public abstract class AbstractInstallerScreen implements InstallerScreen {

    @Override
    public boolean isCreateLazily() {
        return false;
    }

    @Override
    public void willActivate() {
    }

    @Override
    public void activated() {
    }

    @Override
    public boolean next() {
        return true;
    }
}
