/*
 * Lets the user pick a class that has a main method from a class source. It reuses the framework
 * class chooser with a MainClassFilter created once per dialog. When no class qualifies, the
 * dialog shows an alert and reports that nothing is available.
 */
package com.zendeno.frontend.launch;

import com.welneria.framework.classbrowser.ClassEntry;
import com.welneria.framework.classbrowser.ClassSource;
import com.welneria.framework.classbrowser.MainClassFilter;
import com.welneria.framework.classchooser.ClassChooserDialog;
import com.welneria.framework.gui.DialogOwner;
import com.zendeno.frontend.DialogUtil;
import com.zendeno.frontend.FrontendMessages;

public class ClasspathChooserDialog extends ClassChooserDialog {
    private MainClassFilter mainClassSelector;

    public ClasspathChooserDialog(DialogOwner parent) {
        super(parent);

        mainClassSelector = new MainClassFilter();
    }

    /**
     * The trailing true and both titles go straight to the inherited chooser. The filter limits
     * the listed classes to those with a main method.
     */
    public ClassEntry chooseMainClass(ClassSource classpathInfo) {
        return chooseClass(classpathInfo, mainClassSelector, FrontendMessages.getMessage("select.main.class.title"),
                FrontendMessages.getMessage("classes.with.main.method.label"), true);
    }

    @Override
    protected boolean checkClassesAvailable() {
        // An empty list model means the filter kept no class. The user then gets the
        // no-public-main-class alert, and the method returns false.
        if (getClassListModel().getSize() == 0) {
            DialogUtil.showMessage(getOwnerComponent(), FrontendMessages.getMessage("no.public.main.class.alert"), null,
                    2);
            return false;
        }

        return true;
    }
}
