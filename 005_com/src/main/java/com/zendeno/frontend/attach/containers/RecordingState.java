/*
 * Button titles and help texts for the three JFR recording states of a selected JVM. Each constant
 * holds a localized title and an HTML description, with default text used when no localized text
 * is found.
 */
package com.zendeno.frontend.attach.containers;

import com.zendeno.frontend.FrontendMessages;

public enum RecordingState {
    START(FrontendMessages.getMessage("start.jfr.action"),
            FrontendMessages.getText("start.jfr.info", "You can start a JDK Flight Recorder (JFR) recording for the selected JVM" +
                    " by clicking this button. After adjusting the JFR settings, the recording will start and you can <b>use" +
                    " the same button at a later point in time</b> to stop the recording and open the snapshot.<p>If the JVM" +
                    " terminates before the JFR recording is stopped, an entry for a <b>terminated JFR recording</b> will be" +
                    " added in the list. This entry will persist until the snapshot has been opened.</p>")),
    STOP(FrontendMessages.getMessage("stop.jfr.action"),
            FrontendMessages.getText("stop.jfr.info", "The selected JVM has an <b>active JFR recording</b>. When you click" +
                    " this button, the recording will be stopped and the JFR snapshot will be opened. You can start another" +
                    " recording at a later point in time.")),
    TERMINATED(FrontendMessages.getMessage("terminated.jfr.action"),
            FrontendMessages.getText("terminated.jfr.info", "The selected <b>JVM has been terminated</b> and a JFR snapshot is" +
                    " available. When you click this button, the JFR snapshot will be opened. After that, the row for the" +
                    " terminated JVM will be removed."));

    /**
     * Appended only for STOP and TERMINATED, since both lead to an opened snapshot that the user
     * may want to keep.
     */
    private static final String SAVE_HELP_TEXT = FrontendMessages.getText("jfr.save.help", "<p>To save the snapshot to a" +
            " permanent location, you can <b>use the save button</b> in the toolbar after the snapshot has been opened.</p>");
    final private String title, description;

    RecordingState(String title, String description) {
        this.title = title;
        this.description = description;
    }

    public String getTitle() {
        return title;
    }

    public String getDescription() {
        // START returns its description unchanged. STOP and TERMINATED get the save help paragraph
        // appended, for example STOP's text followed by the paragraph about the save button.
        return description + (needsSaveHelp() ? SAVE_HELP_TEXT : "");
    }

    private boolean needsSaveHelp() {
        return this == TERMINATED || this == STOP;
    }
}
