/*
 * Toolbar action that adds one method, described by a Config of class name, method name and
 * signature, to the session's ignored methods. It then reapplies the session config to the owning
 * call tree view and shows a message on how to revert. The label is HTML built from the escaped
 * class name. Unless the method name is the wildcard "*", the label also carries the method name
 * and a parameter hint.
 */
package com.zendeno.frontend.j.a.d.filter;

import com.welneria.framework.gui.ToolbarAction;
import com.zendeno.frontend.FrontendUtil;
import com.welneria.framework.html.HtmlExport;
import com.zendeno.settings3.Feature;
import com.zendeno.backend.methods.Config;
import com.zendeno.frontend.FrontendMessages;
import com.zendeno.frontend.FrontendUi;
import com.zendeno.frontend.MainWindow;
import com.zendeno.frontend.calltree2.CallTreeView;

import java.awt.event.ActionEvent;

import javax.swing.Action;
import javax.swing.Icon;
import javax.swing.JOptionPane;

public class IgnoreMethodAction extends ToolbarAction {
    private static final Icon icon = FrontendUtil.loadImage("excessive_overhead_16.png");

    private CallTreeView owner;
    /**
     * Stored and added to the ignored-method list as given, so it must be the same value the list
     * will later hold.
     */
    private Config method;

    public IgnoreMethodAction(final Config method, final CallTreeView owner) {
        this.method = method;
        this.owner = owner;

        putValue(Action.NAME, buildName());
        putValue(Action.SMALL_ICON, icon);
    }

    private String buildName() {
        // A method name of exactly "*" stands for every method of the class and selects a
        // different message key.
        final boolean all = method.getMethodName().equals("*");
        final String signature = describeMethod(all);

        if (all) {
            return FrontendMessages.getBoldArgumentsHtml("ignore.all.methods.in.0.action", signature);
        }
        return FrontendMessages.getBoldArgumentsHtml("ignore.method.0.action", signature);
    }

    private String describeMethod(final boolean all) {
        final StringBuilder buf = new StringBuilder();

        // Names are escaped because the label is rendered as HTML. For example, class a.B with
        // method run and signature "()V" gives "a.B.run()", while a signature without "()" gives
        // "a.B.run(...)".
        buf.append(HtmlExport.escape(method.getClassName()));
        if (!all) {
            buf.append('.');
            buf.append(HtmlExport.escape(method.getMethodName()));
            buf.append('(');
            if (!method.getSignature().contains("()")) {
                buf.append("...");
            }
            buf.append(')');
        }

        return buf.toString();
    }

    @Override
    public void actionPerformed(final ActionEvent event) {
        final MainWindow mainWindow = (MainWindow) owner.getOwnerWindow();
        // No duplicate check here; AddFilterMenu offers this action only when an equal Config is
        // not already in the list.
        mainWindow.getSessionConf().getIgnoredMethods().getMethods().add(method);
        // Runs after the add so the reapplied config includes the ignored method.
        mainWindow.applySessionConfig(owner.getViewComponent(), true);

        FrontendUi.showMessage(owner, FrontendMessages.getMessage("configuration.change.applied.alert"), false, FrontendMessages.getText(
                "ignored.methods.change.applied.message", "To revert this change, edit the session settings, activate the \"Filter Settings\" section and then\n" +
                "the \"Ignored methods\" tab and delete the method there."), JOptionPane.INFORMATION_MESSAGE,
                Feature.ADD_IGNORED_MESSAGE);
    }
}
