/*
 * Lists the Quick Start choices, each with a short title returned by toString and an HTML
 * explanation shown beside the option. getAction maps each choice to an Action taken from the
 * given BaseWindow, and QuickStartPanel runs that Action when the user presses Next.
 */
package com.zendeno.frontend.session;

import com.zendeno.frontend.window.BaseWindow;
import com.zendeno.frontend.window.actions.FileActions;
import com.zendeno.launch.SessionKind;

import javax.swing.Action;

public enum StartOption {
    /**
     * Titles are plain text, while explanations use tags such as <br> and <b> because
     * QuickStartPanel shows them in an HtmlLabel.
     */
    STARTCENTER("A demo session or a saved session",
            "If you want to check out ZendeNo's" +
                    " features, you do not have to configure a profiling session first: ZendeNo comes with" +
                    " several pre-configured demo sessions. <br><br>Selecting this option will show the start center" +
                    " in the next step which is the <b>default behavior if the quick start dialog is disabled</b>."),
    LOCAL_ATTACH("A locally running JVM, without restarting it",
            "ZendeNo can attach to all locally started" +
                    " JVMs and profile them on the fly, without the need for making modifications and restarting them." +
                    "<br><br>Selecting this option will show the show you a list of locally running JVMs. This is the same" +
                    " as invoking <b>Session->Quick attach</b> from the main menu."),
    APPSERVER("An application server, locally or remotely",
            "ZendeNo features extensive support" +
                    " for all major application servers. Both application servers running on this computer and on remote" +
                    " computers are supported.<br><br>Selecting this option will show you a list of integration wizards." +
                    " This is the same as invoking <b>Session->Integration Wizards->New Server Integration</b> from the main menu."),
    REMOTE("An application on a remote computer",
            "If you want to profile an arbitrary Java application running on a remote computer," +
                    " you have to make changes in your start script. ZendeNo offers a wizard that gives you detailed instructions for these modifications." +
                    "<br><br>Selecting this option will show the remote integration wizard. This is the same as" +
                    " invoking <b>Session->Integration Wizards->New Remote Integration</b> from the main menu."),
    WEBSTART("A Java Web Start application",
            "Profiling a Java Web Start application is ZendeNo is very easy. Just enter the JNLP URL or choose it from a list of previously executed Java Web Start applications." +
                    "<br><br>Selecting this option will show the application settings dialog for a new session. This is the same as" +
                    " invoking <b>Session->New Session</b> from the main menu."),
    APPLET("An applet running in a browser",
            "You can profile applets while they are running in the browser. This works with all browsers supported by the Java plugin." +
                    "<br><br>Selecting this option will show the Java plugin integration wizard. This is the same as" +
                    " invoking <b>Session->Integration Wizards->New Applet Integration</b> from the main menu.");

    private String title;
    private String explanation;

    StartOption(String title, String explanation) {
        this.title = title;
        this.explanation = explanation;
    }

    public String getExplanation() {
        return explanation;
    }

    @Override
    public String toString() {
        // Returns the title instead of the constant name, so anything that shows an option as a
        // string shows its title.
        return title;
    }

    public Action getAction(BaseWindow frontend) {
        // LOCAL_ATTACH, APPSERVER, REMOTE and APPLET return the same frontend actions that
        // NewSessionPanel puts on its buttons, unchanged.
        switch (this) {
        case STARTCENTER:
            return frontend.getStartCenterAction();
        case LOCAL_ATTACH:
            return frontend.getFileActions();
        case APPSERVER:
            return frontend.getEditActions();
        case REMOTE:
            return frontend.getSessionActions();
        case WEBSTART:
            // WEBSTART sets the session kind on the FileActions from getSaveActions before
            // returning it; it is the only case that configures its action first.
            FileActions fileActions = frontend.getSaveActions();
            fileActions.setSessionKind(SessionKind.WEBSTART);
            return fileActions;
        case APPLET:
            return frontend.getAppletAction();
        default:
            // Every constant has a case above, so this branch is reached only if a constant is
            // added without one; the exception message is that option's title.
            throw new RuntimeException(toString());
        }
    }
}
