/*
 * Offers three ways to pick snapshots, each a button with a description beneath it: open a single
 * snapshot, choose one from a recent-files menu, or compare snapshots. Every choice stores an
 * ActionType and calls onActivate, and the listener can then read getActionType and, for a recent
 * file, getSelectedSnapshot. The recent-files menu is refreshed each time the panel is shown, and
 * resetOpenEnabled clears the stored selection.
 */
package com.zendeno.frontend.startcenter;

import com.welneria.framework.gui.MessageLabel;
import com.welneria.framework.gui.ThemeColors;
import com.welneria.framework.gui.recent.RecentFilesButton;
import com.zendeno.frontend.FrontendMessages;
import com.zendeno.frontend.SnapshotSupport;
import com.zendeno.frontend.menu.ActiveViewHolder;

import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.SwingUtilities;

import net.miginfocom.swing.MigLayout;

/**
 * The quick start panel for opening snapshots.
 */
public class SnapshotPanel extends AbstractStartPanel
{
    public static final String COMPARE = "compare";
    public static final String SINGLE = "single";
    public static final String TOOLBAR_TITLE = toHtml(FrontendMessages.getMessage("open.snapshots.toolbar"));

    private JButton singleButton;
    private JButton compareButton;

    /**
     * Set only by the recent-files menu; the single and compare buttons leave it unchanged.
     */
    private SnapshotSelection selectedSnapshot;

    private RecentFilesButton recentMenu;
    /**
     * Null until the first choice is made, then kept until another choice replaces it.
     */
    private ActionType actionType;

    public SnapshotPanel(ActiveViewHolder context, ActionListener listener)
    {
        super(context, listener);
        createButtons();
        buildLayout();
        addListeners();
    }

    @Override
    public String getTitle()
    {
        return TOOLBAR_TITLE;
    }

    @Override
    public ActionType getActionType()
    {
        return actionType;
    }

    @Override
    public void onOptionSelected(QuickStartOption option)
    {
        super.onOptionSelected(option);

        // trigger a default action
        if (option == QuickStartOption.SNAPSHOT) {
            // Deferred so that the open action runs after the current option handling has
            // finished.
            SwingUtilities.invokeLater(() -> startAction(ActionType.TYPE_SNAPSHOT));
        }
    }

    /* component factory */

    private void createButtons()
    {
        singleButton = new JButton(FrontendMessages.getMessage("open.single.snapshot.action"));
        singleButton.setName(SINGLE);
        compareButton = new JButton(FrontendMessages.getMessage("compare.snapshots.action"));
        compareButton.setName(COMPARE);

        recentMenu = new RecentFilesButton(FrontendMessages.getMessage("recent.snapshots.menu"), SnapshotSupport.createSnapshotListener(
                (file, conf) -> {
                    // Stored before onActivate so the selection is already there when the listener
                    // handles the event.
                    selectedSnapshot = new SnapshotSelection(file, conf);
                    actionType = ActionType.TYPE_SNAPSHOT;
                    onActivate();
                }));
    }

    /* layout factory */

    private void buildLayout()
    {
        setLayout(new MigLayout("", "[grow]"));
        // Layout: big button, description, gap, ...

        addSection(singleButton, FrontendMessages.getMessage("open.snapshot.single.label"));
        addSection(recentMenu, FrontendMessages.getMessage("open.snapshot.recent.label"));
        addSection(compareButton, FrontendMessages.getMessage("open.snapshot.compare.label"));
   }

    private void addSection(JButton button, String text)
    {
        add(button, "sg open, wrap");
        // The size group "open" gives all three buttons the same size; each description is
        // indented by ThemeColors.INDENT and followed by a paragraph gap.
        add(new MessageLabel(text), "wrap para, growx, gapleft " + ThemeColors.INDENT);
    }

    /* listener factory */

    private void addListeners()
    {
        singleButton.addActionListener(e -> startAction(ActionType.TYPE_SNAPSHOT));
        compareButton.addActionListener(e -> startAction(ActionType.TYPE_COMPARE_SNAPSHOTS));
    }

    /* public operations */

    public SnapshotSelection getSelectedSnapshot()
    {
        return this.selectedSnapshot;
    }

    @Override
    public void resetOpenEnabled()
    {
        super.resetOpenEnabled();
        // The next open starts with no recent snapshot chosen; actionType is kept.
        selectedSnapshot = null;
    }

    @Override
    public void onShow()
    {
        super.onShow();
        // Re-reads the recent files so that entries added since the last showing appear.
        recentMenu.updateItems();
    }

    /* internal operations */

    private void startAction(ActionType actionType)
    {
        // The type is stored before onActivate so it is in place when the listener handles the
        // event.
        this.actionType = actionType;
        onActivate();
    }
}
