/*
 * Action that records the selected method as an exceptional method in the session. It does so only
 * if the method passes the inherited instrumentability check and its class is not excluded by the
 * filter settings.
 */
package com.zendeno.frontend.calltree.action;

import com.zendeno.settings.SessionConfig;
import com.zendeno.core.calltree.MethodInfo2;
import com.zendeno.frontend.IconLoader;
import com.zendeno.frontend.calltree2.AbstractCallTreeView;

import javax.swing.Icon;
import javax.swing.JOptionPane;

public class AddExceptionalMethodAction extends AbstractMethodAction {

    public static final Icon icon = IconLoader.loadImage("exceptional_16.png");

    public AddExceptionalMethodAction(AbstractCallTreeView panel) {
        super(panel);
        putValue(NAME, "Add As Exceptional Method");
        putValue(SHORT_DESCRIPTION,
            "Add the selected method as an exceptional method");
        putValue(SMALL_ICON, icon);
        setEnabled(false);
    }

    @Override
    protected void perform(MethodInfo2 mi) {
        getSession().addExceptionalMethod(mi, getFrame());
    }

    @Override
    protected boolean isAllowed(MethodInfo2 mi) {
        // The inherited check runs first and short-circuits, so at most one warning is shown.
        return super.isAllowed(mi) && checkClassProfiled(mi);
    }

    private boolean checkClassProfiled(MethodInfo2 mi) {
        SessionConfig sessionConf = getSession().getSessionConf();
        // Exclusion is judged against the profiling settings of the view that owns this action,
        // passed together with the class name to the session's filter settings.
        if (sessionConf.getFilterSettings()
            .isExcluded(mi.getClassInfo().getClassName(), getParentPanel()
                    .getViewSettings().getProfilingSettings())) {
            IconLoader.showMessage(
                getParentPanel(), "Class is not profiled", "The class of" +
                    " the selected method is not profiled.\n\nException" +
                    "al method recording only works for profiled classes.",
                JOptionPane.WARNING_MESSAGE
            );
            return false;
        }
        return true;
    }

}
