/*
 * Runnable that enables the export action only when it is unsuspended, has a target and that
 * target is enabled.
 */
package com.zendeno.frontend.actions2;

class ExportViewEnabler implements Runnable
{
    final ExportViewAction owner;

    ExportViewEnabler(ExportViewAction owner) {
        this.owner = owner;
    }

    @Override
    public void run() {
        owner.setEnabled(!owner.suspended && owner.target != null && owner.target.isEnabled());
    }
}
