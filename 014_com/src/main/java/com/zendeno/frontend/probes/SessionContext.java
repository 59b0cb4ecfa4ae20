package com.zendeno.frontend.probes;

import java.awt.Window;

/**
 * What the panel sections of a probe view need from the session the view is shown in: the frame,
 * the probe controller and content view of the view, and the live and up-to-date state.
 */
public interface SessionContext {

    Window getFrame();

    ProbeController getProbeController();

    ContentView getContentView();

    boolean isLiveSession();

    String getViewKey();

    void setUpToDate(boolean upToDate);

    /**
     * Controls the recording of the probe shown in the view.
     */
    interface ProbeController {

        ProbeNode getProbeNode();

        boolean isRecording();

        void reset(boolean keepRecording);
    }

    interface ProbeNode {

        ProbeMetaData getMetaData();
    }

    interface ProbeMetaData {

        /**
         * The key of the probe's entry in the session settings.
         */
        String getConfigKey();
    }

    interface ContentView {

        void refresh();
    }
}
