/*
 * Heap walker view with no data of its own. Its content is a one-line message containing a button
 * that runs promptEnableRecording. That method either explains that allocation times must be
 * enabled in the profiling settings, or asks whether to enable allocation time recording for this
 * session; on yes, it updates the main window's filter settings and applies them. The view has no
 * object set, filtering, toolbar, footer or help link.
 */
package com.zendeno.frontend.heapwalker.views.chrono;

import com.welneria.framework.gui.toolbar.MenuBuilder;
import com.zendeno.frontend.GuiHelper;
import com.zendeno.frontend.MainWindow;
import com.zendeno.frontend.export.SelectionView;
import com.zendeno.frontend.heap.walker.HeapWalkerView;
import com.zendeno.frontend.heapwalker.selection.AbstractSelectionPanel;
import com.zendeno.frontend.heapwalker.selection.ProfileViewPanel;
import com.zendeno.frontend.heap.actions.HeapAction;
import com.zendeno.frontend.heap.views.ChronoView;
import com.zendeno.model.FilterSettings;
import com.welneria.framework.gui.ToolbarAction;
import com.sylanex.widgets.ComponentBoxes;
import com.welneria.framework.gui.YesNo;

import java.awt.Color;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;

import javax.swing.Action;
import javax.swing.Icon;
import javax.swing.JLabel;
import javax.swing.JPanel;

/**
 * Display message asking to enable allocation time recording
 */
public class ChronoSettingsView extends AbstractSelectionPanel {
	public static final String NO_CHRONO_NOTICE = "noChronoNotice";
	/**
	 * This icon is used only for the enable button; the view's own icon comes from
	 * ChronoView.ICON.
	 */
	private static final Icon ICON = GuiHelper.loadIcon("profiling_settings_16.png");

	private ToolbarAction enableAction;

	public ChronoSettingsView(ProfileViewPanel host) {
		super(host, false);
		initialize();
	}

	@Override
	public String getViewId() {
		return "zendeno.views.heapwalker.chrono";
	}

	@Override
	public Icon getIcon() {
		return ChronoView.ICON;
	}

	@Override
	protected boolean isFilterable() {
		return false;
	}

	@Override
	protected HeapAction getObjectSet() {
		return null;
	}

	@Override
	protected void initComponents() {
		super.initComponents();

		// The anonymous action sets its icon and tooltip in an instance initializer.
		// createContentPanel builds its button from this field, so the field must be set first.
		enableAction = new ToolbarAction() {
			{
				putValue(SMALL_ICON, ICON);
				putValue(SHORT_DESCRIPTION, "Enable allocation recording for this session");
			}

			@Override
			public void actionPerformed(ActionEvent arg0) {
				promptEnableRecording();
			}
		};
	}

	@Override
	protected JPanel createContentPanel() {
		JPanel contentPanel = new JPanel(new GridBagLayout());
		contentPanel.setBackground(Color.WHITE);
		GridBagConstraints gbc = new GridBagConstraints();
		// gridy fixed at 0 with a RELATIVE gridx places each added component to the right of the
		// previous one, so the two labels and the wrapped button read as one sentence.
		gbc.gridy = 0;
		gbc.gridx = GridBagConstraints.RELATIVE;
		gbc.fill = GridBagConstraints.NONE;
		contentPanel.add(new JLabel("Please enable allocation time recording in the "), gbc);
		contentPanel.add(ComponentBoxes.wrap(enableAction.createButton(false), true), gbc);
		contentPanel.add(new JLabel("  profiling settings in order to view data."), gbc);
		
		return contentPanel;
	}

	@Override
	protected Action createToolBar() {
		return null;
	}

	@Override
	protected MenuBuilder createFooter() {
		return null;
	}

	@Override
	public SelectionView getHelpLink() {
		return null;
	}

	/**
	 * Branches on the session controller's isAllocationTimeEnabled. When it is true, only a
	 * message is shown; otherwise the user is asked, and a no answer changes nothing.
	 */
	private void promptEnableRecording() {
		MainWindow window = getHost().getHeapWalkerView().getMainWindow();
		if (window.getSessionController().isAllocationTimeEnabled()) {
			String message =
					"This feature was not enabled in the profiling settings.\n" +
					"Please enable recording of allocation times on the \"Features\" tab\n" +
					"of the profiling settings dialog and profile your application again.";
			GuiHelper.showMessage(window.getParentComponent(), message, 1);
		}
		else {
			if (GuiHelper.selectEnum(window.getParentComponent(),
					"Would you like to enable allocation time recording for this session?",
					YesNo.YES, YesNo.NO, 3).isYes()) {
				// On yes, allocation times are switched on and the allocation filter is set to an
				// empty string; the settings are then applied with the heap walker's owner window
				// and true.
				FilterSettings fs = window.getSettings2();
				fs.setAllocationTimes(true);
				fs.setAllocationFilter("");
				HeapWalkerView view = getHost().getHeapWalkerView();
 				view.getMainWindow().applyProfilingSettings(view.getOwnerWindow(), true);
			}
		}
	}
}
