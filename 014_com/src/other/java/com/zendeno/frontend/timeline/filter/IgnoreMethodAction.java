/*
 * Menu action that adds one method signature to the session's ignored methods, reapplies the view
 * and tells the user how to undo the change. Its label names either the single method or, when the
 * method name is *, every method of the class.
 */
package com.zendeno.frontend.timeline.filter;

import com.welneria.framework.text.HtmlText;
import com.welneria.framework.gui.ToolbarAction;
import com.zendeno.export.MessageFlag;
import com.zendeno.frontend.IconLoader;
import com.zendeno.frontend.SessionFrame;
import com.zendeno.frontend.calltree2.AbstractCallTreeView;
import com.zendeno.viewfilter.method.MethodSignature;

import java.awt.event.ActionEvent;

import javax.swing.Icon;
import javax.swing.JOptionPane;

public class IgnoreMethodAction extends ToolbarAction {
	private static final Icon ICON = IconLoader.load("excessive_overhead_16.png");

	private MethodSignature filter;
	private AbstractCallTreeView view;

	public IgnoreMethodAction(MethodSignature filter, AbstractCallTreeView view) {
		this.filter = filter;
		this.view = view;
		StringBuilder nameBuf = new StringBuilder();
		nameBuf.append("<html>Ignore");
		// A method name of * stands for every method in the class, so no method part is appended
		// to the label.
		boolean classIgnore = filter.getMethodName().equals("*");
		if (classIgnore) {
			nameBuf.append(" all methods in <b>");
		} else {
			nameBuf.append(" method <b>");
		}
		nameBuf.append(HtmlText.escape(filter.getClassName()));
		if (!classIgnore) {
			nameBuf.append('.');
			nameBuf.append(HtmlText.escape(filter.getMethodName()));
			nameBuf.append('(');
			// Argument lists are shortened: a signature containing () shows run(), and any other
			// shows run(...). So com.a.B with run and (I)V reads com.a.B.run(...).
			if (!filter.getSignature().contains("()"))
				nameBuf.append("...");
			nameBuf.append(')');
		}
		nameBuf.append("</b>");
		putValue(NAME, nameBuf.toString());
		putValue(SMALL_ICON, ICON);
	}

	@Override
	public void actionPerformed(ActionEvent e) {
		SessionFrame sessionFrame = (SessionFrame) view.getSessionFrame();
		sessionFrame.getSessionConf().getIgnoredMethods().getMethods().add(filter);
		sessionFrame.applyViewChange(view.getViewKey(), true);
		IconLoader.showMessage(view, "Configuration change has been applied", "To revert this change, edit the session settings, activate the \"Filter Settings\" section and then\n" + "the \"Ignored methods\" tab and delete the method there.", JOptionPane.INFORMATION_MESSAGE, MessageFlag.ADD_IGNORED_MESSAGE);
	}
}
