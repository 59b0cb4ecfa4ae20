package com.zendeno.frontend.tree2;

import com.welneria.framework.gui.toolbar.MenuBuilder;
import com.zendeno.core.comm.command.LivenessMode;
import com.zendeno.frontend.FrontendUtil;
import com.zendeno.frontend.views.tree2.actions.ModeAction;

import javax.swing.JMenuItem;

/**
 * Menu with the host's primary and secondary actions, a mode action and a history item shown only
 * outside LIVE mode.
 */
public class AggregationMenu extends AggregationMenuBase
{
    private JMenuItem historyItem;
    private ModeAction modeAction;
    private AggregationContext host;

    public AggregationMenu(final AggregationContext host)
    {
        super(host, false);
        this.host = host;
        initMenu();
    }

    public void onModeChanged(final LivenessMode mode)
    {
        modeAction.setMode(mode);

        // Keeps the history entry's visibility in step with the mode after the menu has been
        // built.
        final boolean historyVisible = mode != LivenessMode.LIVE;
        historyItem.setVisible(historyVisible);
    }

    @Override
    protected void addMenuEntries(final MenuBuilder menu)
    {
        super.addMenuEntries(menu);

        menu.addAction(host.getPrimaryMenuAction(), MenuBuilder.PRIORITY_HIGH);
        menu.addAction(host.getSecondaryMenuAction(), MenuBuilder.PRIORITY_HIGH);

        modeAction = new ModeAction(host.getModeModel(), host);
        modeAction.setIcon(FrontendUtil.spacerIcon);
        menu.addAction(modeAction, MenuBuilder.PRIORITY_NORMAL);

        historyItem = menu.addAction(host.getHistoryAction(), MenuBuilder.PRIORITY_NORMAL);
        // Sets the initial visibility from the host's mode at build time.
        historyItem.setVisible(host.getMode() != LivenessMode.LIVE);

        menu.addSeparator(MenuBuilder.PRIORITY_NORMAL);
    }
}
