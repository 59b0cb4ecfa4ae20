/*
 * Holds the single application-supplied service object and the shared dialog helpers built on it.
 * install registers the object with CommonApplicationServices, stores it in INSTANCE and routes
 * Notifier alerts through AlertBridge to showAlert on the current window. reset undoes that
 * registration so install can run again. Subclasses supply the concrete dialogs (askChoice,
 * showAlert), and confirmOverwrite and the window hooks here are written in terms of them.
 */
package com.welneria.framework;

import com.welneria.framework.gui.BaseDialog;
import com.welneria.framework.gui.BaseFrame;
import com.welneria.framework.gui.YesNo;
import com.welneria.framework.gui.HelpLinks;
import com.welneria.framework.gui.Messages;
import com.install4j.api.launcher.Variables;
import com.install4j.runtime.util.CustomDialog;
import com.install4j.runtime.wizard.CustomFrame;

import java.awt.Component;
import java.awt.Window;
import java.io.File;
import java.io.IOException;

import javax.swing.JOptionPane;

/**
 * Services which must be concretely implemented by the application.
 */
public abstract class AppServices extends CommonApplicationServices {
	/**
	 * Set once by install and cleared by reset; null means no services are installed.
	 */
	private static AppServices INSTANCE;

	public static boolean hasInstance() {
		return INSTANCE != null;
	}
	
	public static AppServices getInstance() {
		return INSTANCE;
	}

	/**
	 * Install the framework root singleton and public services wiring.
	 */
	public static void install(AppServices services) {
		CommonApplicationServices.setInstance(services);
		// Reflective wiring is best-effort: any Throwable while looking up the classes, building
		// the delegate or invoking the setter is discarded, and installation continues.
		try {
			@SuppressWarnings("rawtypes")
			Class<?> delegateClass = Class.forName("xyz.com.ejt.internal.ObfuscatedDelegate".replace("xyz.", ""));
			@SuppressWarnings({ "unchecked" })
			Object delegate = delegateClass.getConstructor(Class.class, Object.class)
					.newInstance(CommonApplicationServices.class, services);
			Class<?> commonClass = Class.forName("xyz.com.ejt.internal.CommonApplicationServices".replace("xyz.", ""));
			commonClass.getDeclaredMethod("setObfuscatedDelegate", delegateClass).invoke(null, delegate);
		} catch (Throwable t) {
		}
		
		// A second install without a reset in between fails here.
		if (INSTANCE != null) {
			throw new RuntimeException();
		}
		INSTANCE = services;
		// Alerts raised through Notifier are shown by these services on the current window.
		Notifier.setSink(new AlertBridge(services));
	}

	private static class AlertBridge implements AlertKind {
		private AppServices services;
		public AlertBridge(AppServices services) {
			this.services = services;
		}
		
		@Override
		public void show(String text, String caption, AlertKind.Severity level) {			
			services.showAlert(BaseFrame.getCurrentWindow(), text, caption, toMessageType(level));
		}
		
		private int toMessageType(Severity level) {
			// The switch covers every severity; adding a constant to Severity makes this fail
			// to compile until it is mapped.
			return switch (level) {
				case ERROR -> JOptionPane.ERROR_MESSAGE;
				case INFO -> JOptionPane.INFORMATION_MESSAGE;
				case WARNING -> JOptionPane.WARNING_MESSAGE;
			};
		}
	}
	
	public static void reset() {
		CommonApplicationServices.clearInstance();
		INSTANCE = null;
	}
	
	/**
	 * Reads an install4j compiler variable; defaultValue is returned only when the lookup throws
	 * IOException.
	 */
	public static String lookupVariable(String name, String defaultValue) {
		try {
			return Variables.getCompilerVariable(name);
		} catch (IOException ioe) {
			return defaultValue;
		}
	}
	
	/**
	 * Framework-owned windows return true; all other (i.e. system) windows
	 * return false.
	 */
	@Override
	public boolean isFrameworkWindow(Window window) {
		return (window instanceof BaseDialog
				|| window instanceof BaseFrame
				|| window instanceof CustomDialog
				|| window instanceof CustomFrame);
	}
	
	@Override
	public void beforeAlertOn(Window owner) {
		// Only BaseFrame owners are recorded as BaseDialog's active frame; other owners leave it
		// unchanged.
		if (owner instanceof BaseFrame) {
			BaseDialog.setActiveFrame((BaseFrame) owner);
		}
	}
	
	@Override
	public boolean confirmOverwrite(Window owner, File file) {
		// The file is passed as the message argument, and the result is true only when the user
		// picks YES.
		return askChoice(owner, Messages.getString("confirm.overwrite.alert"),
				Messages.getString("confirm.overwrite.message", file),
				YesNo.YES, YesNo.NO, JOptionPane.QUESTION_MESSAGE).isYes();
	}

	public abstract <E extends Enum<E>> E askChoice(final Component parent, final String title,
			final String message, final E first, final E second, int messageType);

	public abstract void showAlert(final Component parent, final String title, final String msg, int messageType);

	public abstract HelpLinks getWindowManager();

	/**
	 * @return The user directory where this application can store data.
	 */
	public abstract File getDataDirectory();
	
	public abstract boolean isTrialMode();
	public abstract String getAppName();
}
