/*
 * Process-wide application services reached through a static singleton, which stays null until
 * install runs and returns to null after reset. install also routes Notifier alerts into the
 * application's dialogs through AlertSink, which shows each alert over the active window with the
 * JOptionPane type matching its severity. Subclasses supply the dialogs, settings and registration
 * state, while the window hooks here treat framework dialogs and frames specially.
 */
package com.welneria.framework;

import com.welneria.framework.gui.AppSettings;
import com.welneria.framework.gui.BaseDialog;
import com.welneria.framework.gui.DialogOption;
import com.welneria.framework.gui.BaseFrame;
import com.welneria.framework.gui.Messages;
import com.install4j.runtime.util.CustomDialog;
import com.install4j.runtime.wizard.CustomFrame;

import java.awt.Component;
import java.awt.Window;
import java.io.File;

import javax.swing.JOptionPane;

public abstract class AppContext extends CommonApplicationServices {
	private static AppContext instance;
	
	public static AppContext getInstance() {
		return instance;
	}
	/**
	 * The base-class instance is cleared as well, so install can be called again afterwards.
	 */
	public static void reset() {
		clearInstance();
		instance = null;
	}
	
	/**
	 * @param messageType a {@link JOptionPane} message type
	 */
	public abstract void showAlert(Component parent, String title, String message, int messageType);

	public abstract <E extends Enum<E>> E showChoiceAlert(Component parent, String title, String message,
			E option1, E option2, int messageType);
	
	public abstract AppSettings getSettings();

	public abstract File getHomeDirectory();

	public abstract boolean isRegistered();

	public abstract boolean isFirstRun();

	/**
	 * Opens the help page of the topic.
	 */
	public abstract void showHelp(String topic);
	
	@Override
	public boolean isFrameworkWindow(Window window) {
		return window instanceof BaseDialog 
				|| window instanceof BaseFrame
				|| window instanceof CustomDialog
				|| window instanceof CustomFrame;
	}
	
	@Override
	public void beforeAlertOn(Window window) {
		if (window instanceof BaseFrame) {
			// Registers the frame with BaseDialog as the active frame before the alert is shown.
			BaseDialog.setActiveFrame((BaseFrame)window);
		}
	}	
	
	@Override
	public boolean confirmOverwrite(Window window, File file) {
		// Overwriting is confirmed only when the chosen option is YES.
		return showChoiceAlert(window, 
				Messages.getString("confirm.overwrite.alert"), 
				Messages.getString("confirm.overwrite.message", file), 
				DialogOption.YES, 
				DialogOption.NO, 
				JOptionPane.QUESTION_MESSAGE).isYes();
	}
	public abstract String getAppName();

	
	public static void install(AppContext app) {
		setInstance(app);
		// A second install without a reset in between throws here.
		if (instance != null) {
			throw new RuntimeException();
		}
		instance = app;
		Notifier.setSink(new AlertSink(app));
	}
	
	private static class AlertSink implements AlertKind {
		private AppContext services;
		
		public AlertSink(AppContext services) {
			this.services = services;
		}

		@Override
		public void show(String title, String message, Severity severity) {
			services.showAlert(BaseFrame.getActiveWindow(), title, message, severityToDialogType(severity));
		}
		
		private int severityToDialogType(Severity severity) {
			int type;
			// The switch covers all three severities, so every alert maps to an error, warning or
			// information dialog.
			type = switch (severity) {
				case ERROR -> JOptionPane.ERROR_MESSAGE;
				case WARNING -> JOptionPane.WARNING_MESSAGE;
				case INFO -> JOptionPane.INFORMATION_MESSAGE;
			};
			return type;
		}
		
	}
}
