/*
 * Base class for the cards shown in a statistics view. The constructor applies an optional control
 * background and separator-colored border chosen by overridable hooks, and it registers a listener
 * that refreshes the card each time it becomes visible. Refreshing asks the owning view to attach
 * its cards. The menu, footer and action sources and the component all default to null.
 */
package com.zendeno.frontend.statistics.ui;

import com.welneria.framework.gui.ComponentProvider;
import com.welneria.framework.gui.SwingUtils;
import com.welneria.framework.gui.menutoolbar.ButtonSource;
import com.welneria.framework.gui.menutoolbar.MenuItemSource;
import com.install4j.runtime.beans.LazyUiManagerColor;
import com.zendeno.frontend.menu.ActiveViewHolder;
import com.zendeno.frontend.d.display.ViewPanel;

import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;

import javax.swing.BorderFactory;
import javax.swing.JComponent;
import javax.swing.JPanel;

public abstract class StatisticsPanel<F extends ActiveViewHolder> extends JPanel implements ComponentProvider {
    private ViewPanel<F> view;

    protected StatisticsPanel(ViewPanel<F> view) {
        this.view = view;
        // These hooks run inside the constructor, so subclass overrides must not depend on the
        // subclass's own fields, which are not yet assigned.
        if (useBackground()) {
            setBackground(SwingUtils.getControlBackgroundColor());
        }
        if (hasSeparatorBorder()) {
            setBorder(BorderFactory.createLineBorder(new LazyUiManagerColor("Separator.foreground")));
        }

        addComponentListener(new ComponentAdapter() {
            @Override
            public void componentShown(ComponentEvent e) {
                // componentShown can fire while an ancestor is still hidden; isShowing makes sure
                // the whole parent chain is visible before refreshing.
                if (isShowing()) {
                    refreshOnShow();
                }
            }
        });
    }

    protected void refreshOnShow() {
        refresh();
    }

    public ViewPanel<F> getView() {
        return view;
    }

    public void refresh() {
        view.attachCards();
    }

    @Override
    public JComponent getComponent() {
        // A null here and from the three bar getters below tells AbstractStatisticsView to fall
        // back to its own models.
        return null;
    }

    protected boolean useBackground() {
        return true;
    }

    protected boolean hasSeparatorBorder() {
        return false;
    }

    public MenuItemSource getToolBar() {
        return null;
    }

    public MenuItemSource getFooterBar() {
        return null;
    }

    public ButtonSource getActionBar() {
        return null;
    }
}
