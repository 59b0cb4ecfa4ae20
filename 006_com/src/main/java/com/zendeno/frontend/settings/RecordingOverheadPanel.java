/*
 * Overhead panel whose explanation says the overhead combines the profiling settings and the
 * recording profile.
 */
package com.zendeno.frontend.settings;

class RecordingOverheadPanel extends OverheadPanel {

    RecordingOverheadPanel(SessionStartupDialog dlg) {

    }

    @Override
    protected String getTitle() {
        return "The overhead is composed of the selected profiling settings and the selected recording profile.";
    }

}
