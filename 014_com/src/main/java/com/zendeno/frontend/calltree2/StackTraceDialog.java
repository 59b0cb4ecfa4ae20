/*
 * Dialog that lists the complete stack trace of a target, and the target string appears in both
 * the title and the heading. createContent builds the list, and setNodes replaces the list's model
 * on each call. The cancel button is hidden once the dialog is created.
 */
package com.zendeno.frontend.calltree2;

import com.welneria.framework.util.StringUtils;
import com.zendeno.core.model.ObjectLocation;
import com.zendeno.core.calltree.request.AggregationLevel;
import com.zendeno.frontend.SessionFrame;
import com.zendeno.frontend.views.ProfilerWindow;
import com.zendeno.frontend.widgets.DialogHolder;
import com.zendeno.frontend.stacktrace.StackTraceFormatter;
import com.zendeno.frontend.stacktrace.StackTraceList;

import java.util.List;

import javax.swing.DefaultListModel;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;

import net.miginfocom.swing.MigLayout;

public class StackTraceDialog extends DialogHolder {
	/**
	 * Assigned only in createContent; setNodes uses it.
	 */
	private StackTraceList stackTraceTree;
	private String target;

	public StackTraceDialog(SessionFrame frame, String target) {
		super(frame);
		this.target = target;
		createDialog();
		getCancelButton().setVisible(false);
	}

	/**
	 * Each call builds a new model, so no rows from an earlier call remain. For an empty node
	 * list, fillModel is skipped and no rows are shown.
	 */
	public void setNodes(List<ObjectLocation> nodes, AggregationLevel al) {
		stackTraceTree.clearSelection();
		
		DefaultListModel model = new DefaultListModel();
		model.clear();
		if (nodes.size() > 0) {
			StackTraceFormatter.fillModel(getFrontend().getMainPanel(), model, nodes, al);
		}
		stackTraceTree.setModel(model);
	}

	protected SessionFrame getFrontend() {
		return (SessionFrame) super.getHost();
	}

	@Override
	protected int getPreferredWidth() {
		return 600;
	}

	@Override
	protected int getPreferredHeight() {
		return 400;
	}

	/**
	 * capitalizeWords is used only for the title; the content label uses the target text
	 * unchanged.
	 */
	@Override
	protected String getTitle() {
		return StringUtils.capitalizeWords(target);
	}

	@Override
	protected JComponent createContent() {
		stackTraceTree = new StackTraceList(getFrontend());

		JPanel panel = new JPanel(new MigLayout("insets 0, wrap", "[grow]", "[][grow]"));
		panel.add(new JLabel("Complete stack trace of the " + target + ":"), "grow");
		panel.add(new JScrollPane(stackTraceTree), "grow");
		return panel;
	}
	
	/**
	 * Narrows the return type to ProfilerWindow by going through getFrontend's cast to
	 * SessionFrame.
	 */
	@Override
	protected ProfilerWindow getHost() {
		return getFrontend();
	}
}
