// Stand-in for the installer runtime's com.install4j.api.screens.InstallerScreen (not the real product): only the members this project calls.
package com.install4j.api.screens;

import javax.swing.JComponent;

/**
 * A screen of the installer wizard, as the project's installer screens implement it.
 */
public interface InstallerScreen {

    String getTitle();

    String getSubTitle();

    JComponent createComponent();

    boolean isFillVertical();

    boolean isFillHorizontal();

    boolean isCreateLazily();

    void willActivate();

    void activated();

    boolean next();
}
