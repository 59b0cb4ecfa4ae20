/*
 * Non-modal-style context dialog that lists a complete stack trace for a described item.
 * createContent builds the list, and updateStackTrace swaps in a fresh model filled from the
 * session, so the content must exist before the first update. The standard button row is hidden.
 */
package com.zendeno.frontend.calltree.tracking;

import com.welneria.framework.gui.BorderlessScrollPane;
import com.welneria.framework.util.StringUtils;
import com.zendeno.core.model.ObjectLocation;
import com.zendeno.core.request.ProfileScope;
import com.zendeno.frontend.FrontendContext;
import com.zendeno.frontend.ui.common.ContextDialog;
import com.zendeno.frontend.views.calltree.StackTraceList;
import com.zendeno.frontend.views.calltree.StackTraceModels;

import java.util.List;

import javax.swing.DefaultListModel;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;

import net.miginfocom.swing.MigLayout;

public class StackTraceDialog extends ContextDialog
{
	private StackTraceList tree;
	private String description;
	
	public StackTraceDialog(FrontendContext context, String description)
	{
		super(context);
		this.description = description;
		init();
		// Hidden after init(), once the button panel exists.
		getButtonPanel().setVisible(false);
	}
	
	public void updateStackTrace(List<ObjectLocation> stackTrace, ProfileScope scope)
	{
		// tree is only assigned in createContent, so this method needs the content built first.
		tree.clearSelection();
		DefaultListModel model = new DefaultListModel();
		model.clear();
		// An empty trace leaves the new model empty, which clears the list instead of keeping the
		// old rows.
		if (stackTrace.size() > 0)
			StackTraceModels.fill(getContext().getSessionPanel(), model, stackTrace, scope);
		tree.setModel(model);
	}

	protected FrontendContext getContext()
	{
		// Reads the base frame directly. getFrame is overridden to call this, so calling getFrame
		// here would recurse.
		return (FrontendContext) super.getFrame();
	}

	@Override
	protected int getDialogWidth()
	{
		return 600;
	}

	@Override
	protected int getDialogHeight()
	{
		return 400;
	}

	@Override
	protected String getTitleText()
	{
		// The description appears both in the title, capitalised, and in the label above the list.
		return StringUtils.capitalizeWords(description);
	}

	@Override
	protected JComponent createContent()
	{
		tree = new StackTraceList(getContext());
		JPanel panel = new JPanel(new MigLayout("insets 0, wrap", "[grow]", "[][grow]"));
		panel.add(new JLabel("Complete stack trace of the " + description + ":"), "grow");
		panel.add(new BorderlessScrollPane(tree), "grow");
		return panel;
	}

	@Override
	protected FrontendContext getFrame()
	{
		return getContext();
	}
}
