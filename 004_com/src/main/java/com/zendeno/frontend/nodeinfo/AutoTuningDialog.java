/*
 * Shows methods flagged for excessive instrumentation overhead, with a header that recommends
 * adding them to the ignored methods, plus a checkbox for disabling auto-tuning. A caller fills
 * the list with setHotSpots, shows the dialog, and afterwards reads getHotSpots and
 * isAutoTuningDisabled. doOk steps in only when the checkbox is ticked and the list is not empty.
 * In that case it asks whether to keep the methods, drop them, or go back.
 */
package com.zendeno.frontend.nodeinfo;

import com.welneria.framework.gui.BaseDialog;
import com.zendeno.frontend.FrontendUtil;
import com.welneria.framework.gui.HtmlLabel;
import com.welneria.framework.gui.Messages;
import com.zendeno.backend.config.Config;
import com.zendeno.frontend.FrontendMessages;
import com.zendeno.frontend.FrontendUi;
import com.zendeno.frontend.MainWindow;
import com.zendeno.frontend.methodselection.SessionConfigProvider;
import com.zendeno.frontend.methodselection.ToggleMethodSelector;

import java.util.Collections;
import java.util.List;

import javax.swing.Icon;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;

import net.miginfocom.swing.MigLayout;

public class AutoTuningDialog extends BaseDialog
{
	/**
	 * Returned by getDialogKey to identify this dialog to BaseDialog.
	 */
	private static final String autoTuningKey = "zendeno.callTree.autoTuning";

	public final static Icon overheadIcon = FrontendUtil.loadImage("excessive_overhead_32.png");

	private ToggleMethodSelector hotSpotList;
	private MainWindow frame;
	private JCheckBox disableCheckBox;

	public AutoTuningDialog(MainWindow frame)
	{
		super(frame.getParentWindow());
		this.frame = frame;
		init();
	}

	public void setHotSpots(List<Config> hotSpots)
	{
		hotSpotList.setMethods(hotSpots);
	}

	public List<Config> getHotSpots()
	{
		return hotSpotList.getMethods();
	}

	public boolean isAutoTuningDisabled()
	{
		return disableCheckBox.isSelected();
	}

	@Override
	protected String getDialogKey()
	{
		return autoTuningKey;
	}

	@Override
	protected String getDialogTitle()
	{
		return FrontendMessages.getMessage("overhead.hot.spots.title");
	}

	@Override
	protected void initComponents()
	{
		super.initComponents();
		// The list and checkbox are created here, so setHotSpots, getHotSpots and
		// isAutoTuningDisabled depend on initComponents having run.
		hotSpotList = new ToggleMethodSelector(new SessionConfigProvider(frame), this, false, false, null);
		disableCheckBox = new JCheckBox(FrontendMessages.getMessage("disable.auto.tuning.checkbox"));
	}

	@Override
	protected JComponent createMainComponent()
	{
		// One growing column with three rows: the icon and header text split on the first row,
		// followed by an unrelated gap, then the growing method list, then the checkbox.
		JPanel rootPanel = new JPanel(new MigLayout("insets 0", "[grow]", "[]unrel[grow][]"));
		rootPanel.add(new JLabel(overheadIcon), "split, aligny top, gapright 10");
		rootPanel.add(new HtmlLabel(FrontendMessages.getHtml("overhead.hotspots.header",
			"Some methods with excessive instrumentation overhead have been detected. " +
			"They are called very frequently, their execution times are very short, " +
			"and the time required for measuring those calls is disproportional." +
			"<p>Since they distort the overall picture, ZendeNo recommends that you <b>" +
			"add these methods to the list of ignored methods</b>." +
			"</p>" +
			"<p>You can edit the list of ignored methods in the filter settings section " +
			"of the session settings." +
			"</p>")), "growx, wrap");
		rootPanel.add(hotSpotList, "grow, wrap");
		rootPanel.add(disableCheckBox);
		return rootPanel;
	}

	@Override
	protected int getDefaultWidth()
	{
		return 500;
	}

	@Override
	protected int getDefaultHeight()
	{
		return 500;
	}

	@Override
	public void setVisible(boolean visible)
	{
		// Recomputed on every show, so the checkbox appears only while the session has auto-tuning
		// on; it is left alone when hiding.
		if (visible)
			disableCheckBox.setVisible(frame.getSessionConf().isAutoTuning());
		super.setVisible(visible);
	}


	@Override
	protected void doOk()
	{
		// Only a ticked checkbox with at least one listed method triggers the question. ADD keeps
		// the list, DISCARD empties it so getHotSpots returns an empty list, and CANCEL returns
		// without super.doOk, leaving the dialog open.
		if (disableCheckBox.isSelected() && hotSpotList.getMethodCount() > 0)
		{
			switch (FrontendUi.showEnumDialog(this, FrontendMessages.getMessage("confirm.overhead.hot.spots"),
				FrontendMessages.getText("confirm.add.overhead.hot.spots",
					"You have disabled auto-tuning. Do you still wish to add the overhead hot spots\n" +
					"to the list of ignored methods?"),
				ConfirmAction.ADD, ConfirmAction.CANCEL, 3))
			{
				case ADD:
					break;
				case DISCARD:
					hotSpotList.setMethods(Collections.emptyList());
					break;
				case CANCEL:
					return;
			}
		}
		super.doOk();
	}

	/**
	 * The labels are read once when the enum is initialized, and toString returns them so the
	 * choice dialog shows the localized text.
	 */
	private enum ConfirmAction
	{
		ADD(FrontendMessages.getMessage("add.methods.action")),
		DISCARD(FrontendMessages.getMessage("discard.methods.action")),
		CANCEL(Messages.getString("cancel.action"));

		private String label;

		ConfirmAction(String label)
		{
			this.label = label;
		}

		@Override
		public String toString()
		{
			return label;
		}
	}
}
