/*
 * Lets the user pick a class with a main method from a classpath entry. It reuses the class
 * selection support with a main class filter and shows an alert when the class list is empty.
 */
package com.zendeno.frontend.application;

import com.welneria.framework.classpath.ClassEntry;
import com.welneria.framework.classpath.ClassSelectionSupport;
import com.welneria.framework.classpath.ClasspathEntry;
import com.welneria.framework.classpath.MainClassFilter;
import com.welneria.framework.gui.BaseDialog;
import com.zendeno.frontend.DialogUtil;
import com.zendeno.frontend.FrontendMessages;

public class MainClassPanel extends ClassSelectionSupport
{
    private MainClassFilter mainClassSelector = new MainClassFilter();

    public MainClassPanel(BaseDialog parent)
    {
        super(parent);
    }
    
    public ClassEntry selectMainClass(ClasspathEntry currentEntry)
    {
        return selectClass(currentEntry, mainClassSelector, FrontendMessages.getMessage("select.main.class.title"), 
                 FrontendMessages.getMessage("classes.with.main.method.label"), true);
    }
    
    @Override
    protected boolean checkClassesAvailable()
    {
        // An empty list model shows the no-public-main-class alert and returns false; any other
        // size returns true.
        if (getClassListModel().getSize() == 0) {
            DialogUtil.showMessage(getParentComponent(), FrontendMessages.getMessage("no.public.main.class.alert"), null, 2);
            return false;
        }
        else {
            return true;
        }
    }    
}
