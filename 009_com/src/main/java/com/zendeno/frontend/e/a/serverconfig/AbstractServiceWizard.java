/*
 * Base for service-based wizards; it keeps everything from ServiceWizard and only swaps in the
 * shared server icon held by ServerChoice.
 */
package com.zendeno.frontend.e.a.serverconfig;

import com.zendeno.frontend.e.a.wizard.ServerChoice;

import javax.swing.Icon;

public abstract class AbstractServiceWizard extends ServiceWizard {
    protected AbstractServiceWizard(String mainTitle) {
        super(mainTitle);
    }

    @Override
    public Icon getIcon() {
        return ServerChoice.serverIcon;
    }
}
