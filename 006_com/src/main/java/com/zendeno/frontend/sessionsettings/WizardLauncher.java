/*
 * Runnable that fires the settings page's run action with an ActionEvent whose source is the
 * applet panel, id 0 and no command.
 */
package com.zendeno.frontend.sessionsettings;

import java.awt.event.ActionEvent;

class WizardLauncher implements Runnable
{
    final HyperlinkHandler owner;

    WizardLauncher(HyperlinkHandler owner)
    {
        this.owner = owner;
    }

    @Override
    public void run()
    {
        owner.panel.getApplicationSettings().getRunAction().actionPerformed(
                    new ActionEvent(owner.panel, 0, null));
    }
}
