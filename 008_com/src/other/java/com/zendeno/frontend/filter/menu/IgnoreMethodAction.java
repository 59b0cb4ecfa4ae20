/*
 * Action that adds a method signature to the ignored-method list, refreshes the tree and shows how
 * to undo it. Its label is HTML built from the signature, and a method name of "*" means every
 * method in the class.
 */
package com.zendeno.frontend.filter.menu;

import com.sylanex.ui.text.HtmlEscaper;
import com.welneria.framework.gui.BaseAction;
import com.zendeno.frontend.calltree.AbstractTreeView;
import com.zendeno.frontend.GuiHelper;
import com.zendeno.frontend.MainWindow;
import com.zendeno.settings.HelpTopic;
import com.zendeno.interception.hook.MethodSignature;

import java.awt.event.ActionEvent;

import javax.swing.Icon;
import javax.swing.JOptionPane;

public class IgnoreMethodAction extends BaseAction {
	private static final Icon icon = GuiHelper.loadIcon("excessive_overhead_16.png");
	
	private MethodSignature method;
	private AbstractTreeView context;

	public IgnoreMethodAction(MethodSignature signature, AbstractTreeView context) {
		method = signature;
		this.context = context;
		
		StringBuilder sb = new StringBuilder();
		sb.append("<html>Ignore");
		boolean wholeClass = method.getMethodName().equals("*");
		if (wholeClass) {
			sb.append(" all methods in <b>");
		} else {
			sb.append(" method <b>");
		}
		// Names are escaped because the label is rendered as HTML.
		sb.append(HtmlEscaper.escape(method.getClassName()));
		if (!wholeClass) {
			sb.append('.');
			sb.append(HtmlEscaper.escape(method.getMethodName()));
			sb.append('(');
			// A signature containing "()" shows as "name()", any other as "name(...)". For example
			// "(I)V" gives "name(...)".
			if (!method.getSignature().contains("()"))
				sb.append("...");
			sb.append(')');
		}
		sb.append("</b>");
		putValue(NAME, sb.toString());
		putValue(SMALL_ICON, icon);
	}

	public void actionPerformed(ActionEvent e) {
		MainWindow mainWindow = context.getMainWindow();
		// AddFilterMenu offers this item only while the exact method is not yet in this list.
		mainWindow.getFilterSettings().getIgnoreSettings().getMethods().add(method);
		mainWindow.refreshTree(context.getRootNode(), true);
		GuiHelper.showMessageWithSettings(context, "To revert this change, edit the session settings, activate the \"Filter Settings\" section and then\n" +
				"the \"Ignored methods\" tab and delete the method there.", JOptionPane.INFORMATION_MESSAGE, HelpTopic.ADD_IGNORED_MESSAGE);
	}
}
