package com.zendeno.frontend.sessionsettings;

import com.welneria.framework.classbrowser.ClassEntry;
import com.welneria.framework.classbrowser.ClassSearchDialog;
import com.welneria.framework.classbrowser.ClassSource;
import com.welneria.framework.classbrowser.MainClassFilter;
import com.welneria.framework.gui.AppDialog;
import com.zendeno.frontend.FrontendUtil;

/**
 * Lets the user select a main class from the classes with a main method.
 */
public class MainClassSessionPanel extends ClassSearchDialog {

    private static final String HELP_KEY = "zendeno.sessions.application.local";

    /**
     * Create a main class selection panel.
     * @param parent the parent component
     */
    public MainClassSessionPanel(AppDialog parent) {
        super(parent);
    }

    /**
     * Select a main class from the given class source.
     */
    public ClassEntry selectMainClass(ClassSource classSource) {
        // Passing true with the main class filter limits the list to classes with a main method.
        return findClass(classSource, mainClassList, "Select Main Class", "Classes with a Main Method:", true);
    }

    @Override
    protected boolean getDialogTitle() {
        if (getListModel().getSize() == 0) {
            FrontendUtil.showMessage(this, "No public main class could be found in your classpath.",
                    2);
            return false;
        }
        return true;
    }

    @Override
    protected String getHelpKey() {
        return HELP_KEY;
    }

    private MainClassFilter mainClassList = new MainClassFilter();
}
