/*
 * Builds the row of action buttons shown in a backtrace header and mirrors the same four actions
 * into a toolbar through populateToolbar. Each action is constructed with this panel, and the
 * read-only flag of the context's session decides whether removeButtons appears in either place.
 */
package com.zendeno.frontend.async.hotspots;

import com.welneria.framework.gui.menutoolbar.MenuBuilder;
import com.zendeno.frontend.analysis.views.PinViewAction;
import com.zendeno.frontend.analysis.views.ReloadAnalysisAction;
import com.zendeno.frontend.analysis.views.ReturnToCallTreeAction;
import com.zendeno.frontend.views.cpu.backtraces.analysis.SummaryAction;

import javax.swing.JPanel;

import net.miginfocom.swing.MigLayout;

public class BacktraceActionPanel extends JPanel {
	private BacktraceContext context;

	private SummaryAction summaryButtons;
	private PinViewAction modeButtons;
	private ReloadAnalysisAction removeButtons;
	private ReturnToCallTreeAction optionButtons;

	public BacktraceActionPanel(BacktraceContext _context) {
		context = _context;

		summaryButtons = new SummaryAction(this);
		modeButtons = new PinViewAction(this);
		removeButtons = new ReloadAnalysisAction(this);
		optionButtons = new ReturnToCallTreeAction(this);

		// Zero insets keep the buttons flush with the header; buttons added with "sgy buttons"
		// share one height group.
		setLayout(new MigLayout("insets 0"));
		// A read-only session leaves this action out here and also in populateToolbar, so the
		// panel and the toolbar stay in step.
		if (!isReadOnly()) {
			add(removeButtons.createButton(), "gapleft unrel, sgy buttons");
		}
		add(summaryButtons.createButton(false));
		add(modeButtons.createToggleButton(false));
		add(optionButtons.createButton(false), "gapleft unrel, sgy buttons");
	}

	public BacktraceContext getContext() {
		return context;
	}

	/**
	 * Adds a high-priority spacer, then the actions in a different order from the panel:
	 * summaryButtons, modeButtons as a menu item, removeButtons unless read-only, then
	 * optionButtons.
	 */
	public void populateToolbar(MenuBuilder menuBuilder) {
		menuBuilder.addSpacer(MenuBuilder.PRIORITY_HIGH);
		menuBuilder.addAction(summaryButtons, MenuBuilder.PRIORITY_HIGH);
		menuBuilder.addItem(modeButtons.createMenuItem(), MenuBuilder.PRIORITY_HIGH);
		if (!isReadOnly()) {
			menuBuilder.addAction(removeButtons, MenuBuilder.PRIORITY_HIGH);
		}
		menuBuilder.addAction(optionButtons, MenuBuilder.PRIORITY_HIGH);
	}

	private boolean isReadOnly() {
		return context.getFrontend().getSession().isReadOnly();
	}
}
