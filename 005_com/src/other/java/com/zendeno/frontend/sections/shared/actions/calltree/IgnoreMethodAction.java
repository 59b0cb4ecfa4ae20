/*
 * Appends a method spec to the session's ignored-method list, then refreshes the context's section
 * and shows an informational message on how to revert. When the method name is "*", the label
 * targets every method of the class; otherwise it names one method.
 */
package com.zendeno.frontend.sections.shared.actions.calltree;

import com.welneria.framework.gui.ToolbarAction;
import com.welneria.framework.image.ExportUtils;
import com.zendeno.frontend.Dialogs;
import com.zendeno.frontend.FrontendContext;
import com.zendeno.frontend.bookmarks.CommonMessages;
import com.zendeno.frontend.calltree2.CallTreeContext;
import com.zendeno.b.a.signature.MethodSpec;
import com.zendeno.settings3.Feature;

import java.awt.event.ActionEvent;

import javax.swing.Icon;
import javax.swing.JOptionPane;

public class IgnoreMethodAction extends ToolbarAction {
	private static final Icon icon = Dialogs.loadIcon("excessive_overhead_16.png");

	private MethodSpec methodSpec;
	private CallTreeContext context;

	public IgnoreMethodAction(MethodSpec methodSpec, CallTreeContext context) {
		this.methodSpec = methodSpec;
		this.context = context;
		setName4(createLabel());
		putValue(SMALL_ICON, icon);
	}

	private String createLabel() {
		// A method name of "*" stands for all methods of the class, so the label names only the
		// class.
		boolean ignoringWholeClass = methodSpec.getMethodName().equals("*");
		String target = describeTarget(ignoringWholeClass);
		if (ignoringWholeClass) {
			return CommonMessages.getBoldArgumentsHtml("ignore.all.methods.in.0.action", target);
		} else {
			return CommonMessages.getBoldArgumentsHtml("ignore.method.0.action", target);
		}
	}

	private String describeTarget(boolean ignoringWholeClass) {
		StringBuilder builder = new StringBuilder();
		builder.append(ExportUtils.toDisplayName(methodSpec.getClassName()));
		if (!ignoringWholeClass) {
			builder.append('.');
			builder.append(ExportUtils.toDisplayName(methodSpec.getMethodName()));
			builder.append('(');
			// A signature containing "()" gives "Foo.bar()"; otherwise the parameters are
			// abbreviated as "Foo.bar(...)".
			if (!methodSpec.getSignature().contains("()")) {
				builder.append("...");
			}

			builder.append(')');
		}

		return builder.toString();
	}

	@Override
	public void actionPerformed(ActionEvent e) {
		FrontendContext ctx = (FrontendContext)context.getFrontendContext();
		// Appended without a duplicate check; FilterActionMenu only offers this action when the
		// spec is not already listed.
		ctx.getSessionConf().getIgnoredMethods().getEntries().add(methodSpec);
		// Refreshes before the message so the view already omits the method.
		ctx.refresh(context.getSection(), true);
		Dialogs.showMessageFull(context,
								CommonMessages.getString("configuration.change.applied.alert"),
								false,
								CommonMessages.getText("ignored.methods.change.applied.message", "To revert this change, edit the session settings, activate the \"Filter Settings\" section and then\nthe \"Ignored methods\" tab and delete the method there."),
								JOptionPane.INFORMATION_MESSAGE,
								Feature.ADD_IGNORED_MESSAGE);
	}
}
