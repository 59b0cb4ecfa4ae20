/*
 * Base toolbar action that opens a snapshot comparison wizard. Subclasses supply the kind name,
 * icons, wizard factory and minimum snapshot count, and the constructor builds the action name and
 * tooltip from them. When triggered, it counts the snapshots in the frontend's center panel and
 * shows a warning if there are too few. Otherwise it shows a cached wizard, creating one on first
 * use.
 */
package com.zendeno.frontend.comparison4;

import com.zendeno.frontend.FrontendUtil;
import com.welneria.framework.platform.StringUtils;
import com.welneria.framework.gui.ToolbarAction;
import com.zendeno.frontend.comparison.ComparisonWindow;
import com.zendeno.frontend.comparison2.ComparisonWizard;

import java.awt.event.ActionEvent;

import javax.swing.Action;
import javax.swing.Icon;
import javax.swing.JOptionPane;

public abstract class ComparisonAction extends ToolbarAction {
    private ComparisonWindow frontend;
    private ComparisonWizard comparisonDialog;

    protected ComparisonAction(ComparisonWindow frontend) {
        this.frontend = frontend;
        // These abstract getters run inside the superclass constructor, before subclass instance
        // fields are set; static fields in subclasses are already initialized at that point.
        putValue(Action.NAME, "Create " + StringUtils.prefixWithArticle(getKindName()) + " comparison");
        putValue(Action.SMALL_ICON, getSmallIcon());
        putValue("largeIcon", getLargeIcon());
        putValue(Action.SHORT_DESCRIPTION, "Create a new " + getKindName() + " comparison");
    }

    public abstract Icon getIcon();

    protected abstract String getKindName();

    protected abstract Icon getSmallIcon();

    protected abstract Icon getLargeIcon();

    protected abstract ComparisonWizard createDialog();

    protected abstract int getMinSnapshots();

    public void showDialog() {
        // Replaces any cached wizard with a fresh one and resets its chooser, without showing it.
        comparisonDialog = createDialog();
        comparisonDialog.resetChooser();
    }

    protected ComparisonWindow getFrontend() {
        return frontend;
    }

    public void actionPerformed(ActionEvent e) {
        int snapshots = frontend.getCenterPanel().getSnapshots().size();
        int minSnapshots = getMinSnapshots();
        // With minSnapshots 2 and one snapshot, the warning asks for "at least 2 snapshots"; with
        // minSnapshots 1, the word stays singular.
        if (snapshots < minSnapshots) {
            FrontendUtil.showMessage(frontend.getFrame(), "Please add at least " + minSnapshots +
                                                                 " snapshot" + (minSnapshots == 1 ? "" : "s") +
                                                                 " to the list of available snapshots.", JOptionPane.WARNING_MESSAGE);
            return;
        }

        // The wizard is created lazily and reused on later activations, so its state carries over
        // between showings.
        if (comparisonDialog == null) {
            comparisonDialog = createDialog();
        }
        comparisonDialog.showInFrame(frontend.getFrame());
    }
}
