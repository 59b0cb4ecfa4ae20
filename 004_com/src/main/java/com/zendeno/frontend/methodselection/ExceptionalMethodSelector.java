/*
 * Keeps the list of exceptional methods and refuses constructors and class initializers with a
 * warning dialog. Entries arrive either through addEntry or through a popup submenu with two
 * presets, the AWT InvocationEvent.dispatch and the JavaFX InvokeLaterDispatcher$Future.run
 * methods. Both paths pass through handleMethodSelected, which checks the method name before
 * handing the entry to the base class. Read-only state comes from the ExceptionalMethodsPanel
 * given to the constructor.
 */
package com.zendeno.frontend.methodselection;

import java.awt.Component;

import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPopupMenu;

import com.welneria.framework.gui.masterdetail.panels.ContentElement;
import com.zendeno.backend.entries.Config;
import com.zendeno.backend.entries.DefaultConfig;
import com.zendeno.frontend.FrontendMessages;
import com.zendeno.frontend.DialogUtil;
import com.zendeno.frontend.settings.panels.ExceptionalMethodsPanel;

public class ExceptionalMethodSelector extends MethodActionBase {

	/**
	 * Component name given to the preset submenu.
	 */
	public static final String MENU_NAME = "commonExceptionalMenu";

	/**
	 * Kind strings, used as the component names of the two preset menu items.
	 */
	public static final String AWT_KIND = "AWT";
	public static final String JAVAFX_KIND = "JavaFX";

	/**
	 * Tell whether a method name is valid.
	 * 
	 * @param methodName the method name to be validated.
	 * @return <code>true</code> if the name is valid.
	 * @param parent the parent for dialogs.
	 */
	public static boolean validateMethodName(String methodName, Component parent) {

		// Constructors and class initializers cannot be exceptional methods.

		switch (methodName) {
		// The JVM names constructors <init> and static initializers <clinit>. Either name shows a
		// warning and is rejected; any other name passes without a dialog.
		case "<init>":
			DialogUtil.showMessage(parent, FrontendMessages.getMessage("no.constructors.as.exceptional.methods.alert"), null,
					JOptionPane.WARNING_MESSAGE);
			return false;
		case "<clinit>":
			DialogUtil.showMessage(parent, FrontendMessages.getMessage("no.class.initializers.as.exceptional.methods.alert"), null,
					JOptionPane.WARNING_MESSAGE);
			return false;
		}

		return true;
	}

	public ExceptionalMethodSelector(ExceptionalMethodsPanel scriptListModel, boolean isTable, boolean isDraggable) {
		// The same panel serves as both session holder and owner component, and isReadOnly casts
		// the holder back to it. No entry listener is passed.
		super(scriptListModel, scriptListModel, isTable, isDraggable, null);
	}

	@Override
	public boolean isReadOnly() {
		return ((ExceptionalMethodsPanel) getHolder()).isReadOnly();
	}

	protected ContentElement<DefaultConfig> createMethodEditor(DefaultConfig entry) {
		return null;
	}

	protected DefaultConfig createMethodEntry() {
		return new DefaultConfig();
	}

	@Override
	protected void populatePopupMenu(JPopupMenu menu) {
		// Base items come first; a separator and the preset submenu are appended after them.
		super.populatePopupMenu(menu);

		JMenu exceptionalMenu = new JMenu(FrontendMessages.getMessage("common.exceptional.methods.menu"));
		exceptionalMenu.setName(MENU_NAME);

		// AWT
		String className = "java.awt.event.InvocationEvent";
		String methodName = "dispatch";
		String signature = "()V";
		// Each preset builds a DefaultConfig from class, method and descriptor; "()V" is the JVM
		// descriptor of a no-argument void method.
		exceptionalMenu.add(createExceptionalItem(FrontendMessages.getMessage("exceptional.awt.action"), className, methodName, signature,
				ExceptionalMethodSelector.AWT_KIND));

		// JavaFX
		className = "com.sun.glass.ui.InvokeLaterDispatcher$Future";
		methodName = "run";
		signature = "()V";
		exceptionalMenu.add(createExceptionalItem(FrontendMessages.getMessage("exceptional.javafx.action"), className, methodName, signature,
				ExceptionalMethodSelector.JAVAFX_KIND));

		menu.addSeparator();
		menu.add(exceptionalMenu);
	}

	public boolean handleMethodSelected(final DefaultConfig entry) {

		// A rejected name returns false and adds nothing.
		if (!validateMethodName(entry.getMethodName(), getOwnerComponent()))
			return false;

		// Calls the superclass addEntry directly, because this class's override routes back here
		// and would loop.
		return super.addEntry(entry);
	}

	private JMenuItem createExceptionalItem(String text, final String className, final String methodName, final String signature, String type) {
		JMenuItem menuItem = new JMenuItem(text);
		menuItem.addActionListener(e -> {
			// Each click builds a fresh entry and sends it through validation; the boolean result
			// is not used.
			handleMethodSelected(new DefaultConfig(className, methodName, signature));
		});
		menuItem.setName(type);
		return menuItem;
	}

	@Override
	public boolean addEntry(Config entry) {
		// Every add goes through validation; an entry that is not a DefaultConfig fails the cast.
		return handleMethodSelected((DefaultConfig) entry);
	}

	@Override
	protected Config createEntry() {
		return createMethodEntry();
	}

	@Override
	protected ContentElement createEditor(Object entry) {
		// Delegates to createMethodEditor, which returns null in this class.
		return createMethodEditor((DefaultConfig) entry);
	}
}
