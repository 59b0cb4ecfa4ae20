/*
 * Shows a heap walker notice whose only content is a centered sentence with an inline record
 * button for turning on allocation-time recording. The constructor passes false to the base and
 * calls initialize(). createRecordAction builds the button's action and createNoticePanel embeds
 * it. The other hooks return null or false, so no inline notice, secondary panel, primary action,
 * extra content, bottom panel or help topic is offered. Clicking the button runs enableRecording,
 * which either explains that the loaded data has no allocation times or, after a yes/no
 * confirmation, switches the session setting on and reloads the current object state.
 */
package com.zendeno.frontend.heapwalker.bookmarks;

import com.welneria.framework.gui.SwingLafUtils;
import com.zendeno.frontend.FrontendUtil;
import com.zendeno.frontend.DialogUtil;
import com.welneria.framework.gui.ButtonLayoutUtils;
import com.welneria.framework.gui.DialogButtons;
import com.welneria.framework.gui.GuiUtils;
import com.welneria.framework.gui.ToolbarAction;
import com.welneria.framework.gui.elements.ContentElement;
import com.zendeno.frontend.FrontendMessages;
import com.zendeno.frontend.MainWindow;
import com.zendeno.frontend.display.base.ExportView;
import com.zendeno.frontend.heapwalker.HeapWalkerView;
import com.zendeno.frontend.views.heapwalker.notice.NoticeOwner;
import com.zendeno.frontend.views.heapwalker.notice.ViewContext;
import com.zendeno.frontend.views.heapwalker.notice.actions.NoticeAction;

import java.awt.event.ActionEvent;

import javax.swing.Action;
import javax.swing.Icon;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;

import net.miginfocom.swing.MigLayout;

public class AllocationRecordingNotice extends ViewContext {

	public static final String NO_CHRONO_NOTICE_KEY = "noChronoNotice";
	private static final Icon RECORD_ICON = FrontendUtil.loadImage("profiling_settings_16.png");

	private ToolbarAction recordAction;

	public AllocationRecordingNotice(NoticeOwner owner) {
		super(owner, false);
		initialize();
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	protected boolean supportsInlineNotice() {
		return false;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	protected NoticeAction getSecondaryPanel() {
		return null;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	protected void createRecordAction() {
		super.createRecordAction();
		// recordAction is assigned only here, so this must run before createNoticePanel, which
		// dereferences it to build the button.
		recordAction = new ToolbarAction() {

			{
				putValue(SMALL_ICON, RECORD_ICON);
				putValue(SHORT_DESCRIPTION, FrontendMessages.getMessage("enable.allocation.recording.description"));
			}

			@Override
			public void actionPerformed(ActionEvent e) {
				enableRecording();
			}
		};
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	protected JPanel createNoticePanel() {
		// The push gaps on both axes center the single cell, and the split constraint on the first
		// label puts the label, the button and the suffix label side by side in that one cell.
		JPanel panel = new JPanel(new MigLayout("", "push[]push", "push[]push"));
		panel.setBackground(SwingLafUtils.getPanelBackground());
		panel.add(new JLabel(FrontendMessages.getMessage("enable.allocation.time.recording.prefix")), "split");
		panel.add(ButtonLayoutUtils.applyMacStyleIf(recordAction.createButton(false), true));
		panel.add(new JLabel(FrontendMessages.getMessage("enable.allocation.time.recording.suffix")));
		return panel;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	protected Action getPrimaryAction() {
		return null;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	protected ContentElement getExtraContent() {
		return null;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	protected ContentElement getBottomPanel() {
		return null;
	}

	@Override
	public ExportView getHelpTopic() {
		return null;
	}

	private void enableRecording() {
		MainWindow mainWindow = (MainWindow) getHeapWalker().getView().getMainWindow();
		// When the query service reports that allocation times were not recorded, only an
		// information message is shown and no setting changes; the built-in text is the fallback
		// used when the message key yields nothing.
		if (mainWindow.getQueryService().isTimesNotRecorded()) {
			DialogUtil.showMessage(mainWindow.getOwnerFrame(),
					FrontendMessages.getMessage("allocation.times.not.recorded.alert"),
					FrontendMessages.getText("allocation.times.not.recorded.message",
					"This feature was not enabled in the profiling settings.\n" +
					"Please enable recording of allocation times in \"Advanced Settings\" -> \"Memory Profiling\"\n" +
					"in the session settings dialog and profile your application again."),
					JOptionPane.INFORMATION_MESSAGE);
		}
		else if (DialogUtil.showOptionDialog(mainWindow.getOwnerFrame(),
				FrontendMessages.getMessage("confirm.configuration.change.alert"),
				FrontendMessages.getMessage("enable.allocation.recording.message"),
				DialogButtons.YES, DialogButtons.NO, 3).isConfirmed()) {
			// Only a confirmed dialog reaches this point: the session configuration is changed
			// first, and then the current object state is reloaded through the main window with
			// the flag set to true.
			mainWindow.getSessionConf().setAllocationTimesEnabled(true);
			HeapWalkerView view = getHeapWalker().getView();
			((MainWindow) view.getMainWindow()).reloadSet(view.getCurrentObjectState(), true);
		}
	}
}
