/*
 * Enumerates the quick start choices, each with a short title returned by toString and an HTML
 * explanation shown in the quick start dialog. getAction maps each choice to the frame action that
 * runs once the dialog is left with that choice. The dialog builds its radio buttons, their order
 * and its row count from the constants declared here.
 */
package com.zendeno.frontend.startcenter;

import com.zendeno.frontend.window.BaseFrame;
import com.zendeno.frontend.actions2.NewSessionAction;
import com.zendeno.a.option.SessionType;

import javax.swing.Action;

public enum QuickStartOption {
	/**
	 * Explanations contain HTML markup such as line breaks and bold text, meant for the dialog's
	 * explanation label.
	 */
	STARTCENTER(
		"A demo session or a saved session",
		"If you want to check out ZendeNo's features, you do not have to configure a profiling session first: ZendeNo comes with several pre-configured demo sessions. <br><br>Selecting this option will show the start center in the next step "
			+ "which is the <b>default behavior if the quick start dialog is disabled</b>."),
	LOCAL_ATTACH(
		"A locally running JVM, without restarting it",
		"ZendeNo can attach to all locally started JVMs and profile them on the fly, without the need for making modifications and restarting them.<br><br>Selecting "
			+ "this option will show the show you a list of locally running JVMs. This is the same as invoking <b>Session->Quick attach</b> from the main menu."),
	APPSERVER(
		"An application server, locally or remotely",
		"ZendeNo features extensive support for all major application servers. Both application servers running on this computer "
			+ "and on remote computers are supported.<br><br>Selecting this option will show you a list of integration wizards. This is the same as invoking <b>Session->Integration Wizards->New Server Integration</b> "
			+ "from the main menu."),
	REMOTE(
		"An application on a remote computer",
		"If you want to profile an arbitrary Java application running on a remote computer, you have to make changes in your start script. "
			+ "ZendeNo offers a wizard that gives you detailed instructions for these modifications.<br><br>Selecting this option will show the remote integration wizard. This is the same as invoking <b>"
			+ "Session->Integration Wizards->New Remote Integration</b> from the main menu."),
	WEBSTART(
		"A Java Web Start application",
		"Profiling a Java Web Start application is ZendeNo is very easy. Just enter the JNLP URL or choose it from a list of previously executed Java Web Start "
			+ "applications.<br><br>Selecting this option will show the application settings dialog for a new session. This is the same as invoking <b>Session->New Session</b> from the main menu."),
	APPLET(
		"An applet running in a browser",
		"You can profile applets while they are running in the browser. This works with all browsers supported by the Java plugin.<br><br>Selecting this option will show the "
			+ "Java plugin integration wizard. This is the same as invoking <b>Session->Integration Wizards->New Applet Integration</b> from the main menu."); ;
	/**
	 * title is the short choice text and explanation is the long HTML description; both are fixed
	 * for each constant.
	 */
	private String title;
	private String explanation;

	QuickStartOption(String choiceText, String explanationText) {
		title = choiceText;
		explanation = explanationText;
	}

	public String getExplanation() {
		return explanation;
	}

	@Override
	public String toString() {
		return title;
	}

	/**
	 * Every constant has its own case, so the default branch is reached only if a constant is
	 * added without one, and it then throws with the option's title.
	 */
	public Action getAction(BaseFrame frame) {
		switch (this) {
			case STARTCENTER:
				return frame.getNewSessionAction();
			// Local attach is served by the frame's view action.
			case LOCAL_ATTACH:
				return frame.getViewAction();
			case APPSERVER:
				return frame.getServerIntegrationAction();
			case REMOTE:
				return frame.getRemoteIntegrationAction();
			case WEBSTART:
				// Web start reuses the new-session dialog action, and its launch configuration is
				// switched to the web start session type before the action is returned.
				NewSessionAction action = frame.getNewSessionDialogAction();
				action.setLaunchConfig(SessionType.WEBSTART);
				return action;
			case APPLET:
				return frame.getAppletIntegrationAction();
			default:
				throw new RuntimeException(toString());
		}
	}
}
