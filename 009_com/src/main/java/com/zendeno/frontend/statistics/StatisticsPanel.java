/*
 * Base for the cards of a statistics view. It holds the owning ViewPanel, styles itself from two
 * overridable flags, and reloads when it becomes showing, which by default only updates the
 * owner's toolbars. The menu and content getters return null, so the card panel falls back to its
 * own defaults.
 */
package com.zendeno.frontend.statistics;

import com.welneria.framework.gui.ComponentProvider;
import com.welneria.framework.gui.EdtRunner;
import com.welneria.framework.gui.toolbar.ActionGroup;
import com.welneria.framework.gui.toolbar.StatusItem;
import com.install4j.runtime.beans.LazyUiManagerColor;
import com.zendeno.frontend.views.ProbeData;
import com.zendeno.frontend.stacktrace.ViewPanel;

import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;

import javax.swing.BorderFactory;
import javax.swing.JComponent;
import javax.swing.JPanel;

public abstract class StatisticsPanel<F extends ProbeData> extends JPanel implements ComponentProvider {

	private ViewPanel<F> model;

	protected StatisticsPanel(ViewPanel<F> model) {
		this.model = model;
		// hasBackground and hasBorder run during superclass construction, so subclass overrides
		// cannot rely on their own fields yet.
		if (hasBackground()) {
			setBackground(EdtRunner.getBackgroundColor());
		}
		if (hasBorder()) {
			setBorder(BorderFactory.createLineBorder(new LazyUiManagerColor("Separator.foreground")));
		}
		addComponentListener(new ComponentAdapter() {
			@Override
			public void componentShown(ComponentEvent e) {
				// componentShown fires on this panel's own visibility change. isShowing also
				// requires visible ancestors, so a panel inside a hidden parent does not reload.
				if (isShowing()) {
					refresh();
				}
			}
		});

	}

	protected void refresh() {
		reload();
	}

	public ViewPanel<F> getModel() {
		return model;
	}

	/**
	 * Reloads the data of this panel. By default, it updates the toolbars.
	 */
	public void reload() {
		model.updateToolbars();
	}

	protected boolean hasBackground() {
		return true;
	}

	protected boolean hasBorder() {
		return false;
	}

	@Override
	public JComponent getContentComponent() {
		return null;
	}

	public ActionGroup getLeadingAction() {
		return null;
	}

	public ActionGroup getTrailingAction() {
		return null;
	}

	public StatusItem getHelpAction() {
		return null;
	}
}
