/*
 * Action that opens the session settings at the split-methods page with the selected method added
 * to the split panel. When an equal split method already exists, it first asks the user to
 * confirm. Changes are committed to the session only when the dialog closes without cancelling and
 * something was modified.
 */
package com.zendeno.frontend.calltree.action;

import com.welneria.framework.gui.DialogOption;
import com.zendeno.settings.SplitScriptConfig;
import com.zendeno.viewfilter.method.MethodScript;
import com.zendeno.config.methods.MethodSignature;
import com.zendeno.viewfilter.method.SplitMethod;
import com.zendeno.core.calltree.MethodInfo2;
import com.zendeno.frontend.IconLoader;
import com.zendeno.frontend.SessionFrame;
import com.zendeno.frontend.session.SessionSettingsDialog;
import com.zendeno.frontend.filters.FilterSettingsDialog;
import com.zendeno.frontend.calltree2.AbstractCallTreeView;

import javax.swing.Icon;
import javax.swing.JOptionPane;

public class SplitMethodAction extends AbstractMethodAction {

    private static final Icon icon = IconLoader.loadImage("split_16.png");

    public SplitMethodAction(AbstractCallTreeView panel) {
        super(panel);
        putValue(NAME, "Split Method with a Script");
        putValue(SHORT_DESCRIPTION,
            "Split the selected method with a script");
        putValue(SMALL_ICON, icon);
        setEnabled(false);
    }

    @Override
    protected void perform(MethodInfo2 mi) {
        // Wrapping the method as a SplitMethod gives a signature that can be compared with the
        // configured MethodScript entries.
        MethodSignature ms = new SplitMethod(mi);
        SessionFrame sv = getSession();
        SplitScriptConfig config = sv.getSessionConf().getSplitSettings();
        MethodScript existing = findSplitMethod(config, ms);
        if (existing != null) {
            final String message;
            // For example, an existing but disabled script gets the longer message that also
            // mentions enabling it.
            if (existing.getScript().isEnabled()) {
                message = "The selected method is already set up as a split" +
                    " method. Do you want to edit the existing script?";
            } else {
                message = "The selected method is already set up as a split" +
                    " method, but it is disabled.\n\nDo you want to enable" +
                    " the existing split method and edit its script?";
            }
            // Anything other than OK stops here without opening the settings.
            if (!IconLoader.showEnumOption(
                    getParentPanel(),
                    "Method is already split.",
                    message,
                    DialogOption.OK, DialogOption.CANCEL,
                    JOptionPane.QUESTION_MESSAGE).isOk()) {
                return;
            }
        }
        SessionSettingsDialog sd =
            SessionSettingsDialog.getInstance(getSession().getMainWindow(), sv);
        sd.applySessionConf(sv.getSessionConf());
        sd.selectSection("filters");
        sd.selectSubsection("splitMethods");
        // The page passed to the initializer is cast to FilterSettingsDialog and the method is
        // added to its split panel, also when a split method for it already exists.
        sd.setPageInitializer(section -> ((FilterSettingsDialog)section).getSplitPanel().addMethod(mi));
        sd.setVisible(true);
        // Unmodified settings are not committed even when the dialog is confirmed.
        if (!sd.wasCancelled()) {
            if (sd.isModified()) {
                sd.commitSession();
            }
        }
    }

    /**
     * Compares each configured MethodScript with the signature via equals and returns the first
     * match, or null if none matches.
     */
    private MethodScript findSplitMethod(SplitScriptConfig config, MethodSignature sig) {
        for (MethodScript existing: config.getSplitMethods()) {
            if (existing.equals(sig)) {
                return existing;
            }
        }
        return null;
    }

}
