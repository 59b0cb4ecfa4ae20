/*
 * Lets the user pick a main class from a class path by running the inherited class chooser dialog
 * with a fixed title and caption. getSettingsKey supplies the key the base class asks for, and
 * checkMainClassesExist stops with a warning when no classes were found.
 */
package com.zendeno.frontend.sessionpanels;

import com.welneria.framework.gui.BaseDialog;
import com.sylanex.ui.classes.ClassChooserPanel;
import com.sylanex.ui.classes.ClassSearchOptions;
import com.sylanex.ui.classes.ClasspathSource;
import com.sylanex.ui.classes.SelectedClass;

import com.zendeno.frontend.GuiHelper;

import javax.swing.JOptionPane;

public class MainClassPanel
        extends ClassChooserPanel {

    private static final String LOCAL_SETTINGS_KEY = "zendeno.sessions.application.local";

    // fields
    private ClassSearchOptions classSource = new ClassSearchOptions();


    /**
     * Constructor.
     */
    public MainClassPanel(BaseDialog parent) {
        super(parent);
    }

    // override/implement abstract methods

    @Override
    protected String getSettingsKey() {
        return LOCAL_SETTINGS_KEY;
    }

    public SelectedClass chooseMainClass(ClasspathSource classpathSource) {
        return showClassChooser(classpathSource, classSource, "Select Main Class", "Classes with a Main Method:", true);
    }

    @Override
    protected boolean checkMainClassesExist() {
        // Returning false after the warning tells the base class there is nothing to choose from.
        if (getClassList().getSize() == 0) {
            GuiHelper.showMessage(getOwnerWindow(), "No public main class could be found in your classpath.", JOptionPane.WARNING_MESSAGE);
            return false;
        }
        return true;
    }
}
