/*
 * Final-step page that disables Next, relabels Finish as "OK" and lets finish proceed only when
 * validatePage succeeds; on failure the wizard stays open.
 */
package com.zendeno.frontend.remote;

public abstract class ValidatedPage extends ConnectionPage {
    protected ValidatedPage(SshTunnelDialog parent, String name) {
        super(parent, name);
    }

    @Override
    protected void initComponents() {
        super.initComponents();
        this.nextButton.setEnabled(false);
        this.finishButton.setText("OK");
    }

    @Override
    protected void finish() {
        if(this.validatePage()) {
            super.finish();
        }

    }
}
