/*
 * Menu titled after a sort options provider. It rebuilds its items each time it opens, listing the
 * provider's enabled sort actions as radio items in one button group, so at most one item shows as
 * selected. The provider's title goes through StringUtils.capitalizeWords into the localized menu
 * text.
 */
package com.zendeno.frontend.stacktrace;

import com.welneria.framework.gui.TitledMenu;
import com.welneria.framework.util.StringUtils;
import com.zendeno.frontend.Icons;
import com.zendeno.frontend.FrontendMessages;
import com.zendeno.frontend.ui.stacktrace.actions.SortAction;

import java.util.List;

import javax.swing.ButtonGroup;
import javax.swing.JRadioButtonMenuItem;
import javax.swing.event.MenuEvent;
import javax.swing.event.MenuListener;

@SuppressWarnings("serial")
public class SortMenu extends TitledMenu {

    public SortMenu(SortOptionsProvider options) {
        super(FrontendMessages.getMessage(
                "sort.0.menu",
                new Object[]{StringUtils.capitalizeWords(options.getTitle())}
        ));
        setIcon(Icons.SORT);
        addMenuListener(new MenuListener() {
            @Override
            public void menuSelected(MenuEvent e) {
                // Clearing first keeps items from earlier openings from piling up. The action list
                // is read fresh on every opening, so actions enabled or disabled since then are
                // reflected.
                removeAll();

                ButtonGroup group = new ButtonGroup();

                List<SortAction> actions = options.getOptions();
                // A null action list leaves the menu empty rather than failing.
                if (actions != null) {
                    for (SortAction option: actions) {
                        // Disabled actions are left out entirely rather than shown greyed out.
                        if (option.isEnabled()) {
                            JRadioButtonMenuItem item = new JRadioButtonMenuItem(option);
                            add(item);
                            group.add(item);
                        }
                    }
                }
            }

            @Override
            public void menuDeselected(MenuEvent e) {
                // Nothing to do.
            }

            @Override
            public void menuCanceled(MenuEvent e) {
                // Nothing to do.
            }
        });
    }
}
