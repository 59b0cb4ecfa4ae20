/*
 * Menu action that adds one method, or every method of a class, to the session's ignored-method
 * list. The constructor builds an HTML label from the MethodRef. actionPerformed appends that ref,
 * calls applyProfilingSettings and shows how to revert the change.
 */
package com.zendeno.frontend.filtermenu;

import com.welneria.framework.gui.ToolbarAction;
import com.welneria.framework.text.ReportWriter;
import com.zendeno.settings.HelpTopic;
import com.zendeno.a.methodscript.MethodRef;
import com.zendeno.frontend.FrontendFrame;
import com.zendeno.frontend.FrontendUtil;
import com.zendeno.frontend.calltree2.AbstractCallTreeView;

import java.awt.event.ActionEvent;

import javax.swing.Action;
import javax.swing.Icon;
import javax.swing.JOptionPane;

public class IgnoreMethodAction extends ToolbarAction {
    private static final Icon icon = FrontendUtil.loadImage("excessive_overhead_16.png");

    private MethodRef filter;
    private AbstractCallTreeView context;

    public IgnoreMethodAction(MethodRef filter, AbstractCallTreeView context) {
        this.filter = filter;
        this.context = context;
        StringBuilder name = new StringBuilder();
        name.append("<html>Ignore");
        // A method name of "*" stands for the whole class, so only the escaped class name is
        // shown, as in "Ignore all methods in <b>com.a.B</b>".
        boolean allMethods = filter.getMethodName().equals("*");
        if (allMethods)
            name.append(" all methods in <b>");
        else
            name.append(" method <b>");
        name.append(ReportWriter.escapeHtml(filter.getClassName()));
        if (!allMethods) {
            name.append('.');
            name.append(ReportWriter.escapeHtml(filter.getMethodName()));
            name.append('(');
            // A signature without "()" gets an ellipsis: run with "()V" shows com.a.B.run(), while
            // run with "(I)V" shows com.a.B.run(...).
            if (!filter.getSignature().contains("()"))
                name.append("...");
            name.append(')');
        }
        name.append("</b>");
        putValue(Action.NAME, name.toString());
        putValue(Action.SMALL_ICON, icon);
    }

    public void actionPerformed(ActionEvent event) {
        FrontendFrame base = (FrontendFrame) context.getSession();
        // Added before applyProfilingSettings so the applied settings include it.
        base.getSession2().getIgnoredMethods().getMethods().add(filter);
        base.applyProfilingSettings(base.getWindowHandle(), true);
        FrontendUtil.showMessage(context, "To revert this change, edit the session settings, activate the \"Filter Settings\" section and then\n" +
                "the \"Ignored methods\" tab and delete the method there.", JOptionPane.INFORMATION_MESSAGE, HelpTopic.ADD_IGNORED_MESSAGE);
    }
}
