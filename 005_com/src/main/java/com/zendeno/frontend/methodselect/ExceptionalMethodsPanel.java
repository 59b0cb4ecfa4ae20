/*
 * Edits a list of PlainMethodSpec entries held by an ExceptionalMethodsView. Constructors and
 * class initializers are rejected before the inherited acceptance logic runs. The popup menu gains
 * a submenu with two preset entries, and each sends a fixed class, method and signature through
 * the same acceptMethod path as a manual entry, so presets face identical checks. No per-entry
 * editor panel is supplied.
 */
package com.zendeno.frontend.methodselect;

import com.welneria.framework.gui.tables.EditorPanel;
import com.zendeno.b.a.signature.PlainMethodSpec;
import com.zendeno.frontend.DialogUtil;
import com.zendeno.frontend.FrontendMessages;
import com.zendeno.frontend.methodviews.ExceptionalMethodsView;

import java.awt.Component;

import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;

public class ExceptionalMethodsPanel extends MethodListPanel<PlainMethodSpec>
{
    public static final String COMMON_MENU_NAME = "commonExceptionalMenu";
    public static final String AWT_TAG = "AWT";
    public static final String JAVAFX_TAG = "JavaFX";

    /**
     * "<init>" and "<clinit>" each show their own alert (message type 2) and return false. Any
     * other name passes, including an empty one. A null name makes the String switch throw
     * NullPointerException.
     */
    public static boolean validateMethodName(String strMethodName, Component parent)
    {
        switch (strMethodName) {
        case "<init>":
            DialogUtil.showMessage(parent, FrontendMessages.getMessage("no.constructors.as.exceptional.methods.alert"), null, 2);
            return false;
        case "<clinit>":
            DialogUtil.showMessage(parent, FrontendMessages.getMessage("no.class.initializers.as.exceptional.methods.alert"), null, 2);
            return false;
        default:
            return true;
        }
    }

    public ExceptionalMethodsPanel(ExceptionalMethodsView exceptionalView, boolean allowWildcard, boolean allowPlaceholders)
    {
        // The view serves as both the method set spec and the parent component, and no selection
        // criteria are given.
        super(exceptionalView, exceptionalView, allowWildcard, allowPlaceholders, null);
    }

    @Override
    public boolean isSelectable()
    {
        // The cast holds because the constructor hands in an ExceptionalMethodsView as the spec.
        return ((ExceptionalMethodsView) getMethodSetSpec()).isSelectable();
    }

    @Override
    protected EditorPanel<PlainMethodSpec> createPanel(PlainMethodSpec methodInfo)
    {
        return null;
    }

    @Override
    protected PlainMethodSpec createMethodInfo()
    {
        return new PlainMethodSpec();
    }

    @Override
    protected void populateMenu(JPopupMenu menu)
    {
        super.populateMenu(menu);

        JMenu commonMenu = new JMenu(FrontendMessages.getMessage("common.exceptional.methods.menu"));
        // Component names give the submenu and its items identifiers that do not depend on the
        // localized labels.
        commonMenu.setName(COMMON_MENU_NAME);

        commonMenu.add(createExceptionalItem(FrontendMessages.getMessage("exceptional.awt.action"),
                                             "java.awt.event.InvocationEvent", "dispatch", "()V", AWT_TAG));
        commonMenu.add(createExceptionalItem(FrontendMessages.getMessage("exceptional.javafx.action"),
                                             "com.sun.glass.ui.InvokeLaterDispatcher$Future", "run", "()V", JAVAFX_TAG));

        // The separator sets the presets apart from the entries added by super.populateMenu.
        menu.addSeparator();
        menu.add(commonMenu);
    }

    @Override
    public boolean acceptMethod(PlainMethodSpec methodInfo)
    {
        // The name check runs first, so a rejected name never reaches the superclass acceptance
        // and the user sees only the name alert.
        if (validateMethodName(methodInfo.getMethodName(), getParentComponent())) {
            return super.acceptMethod(methodInfo);
        }
        return false;
    }

    private JMenuItem createExceptionalItem(String text, String className, String methodName, String signature, String tagName)
    {
        JMenuItem menuItem = new JMenuItem(text);
        // Each click builds a fresh spec, and acceptMethod's boolean result is ignored.
        menuItem.addActionListener(event -> acceptMethod(new PlainMethodSpec(className, methodName, signature)));
        menuItem.setName(tagName);
        return menuItem;
    }
}
