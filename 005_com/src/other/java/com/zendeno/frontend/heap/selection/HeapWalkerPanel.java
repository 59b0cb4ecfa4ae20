/*
 * Builds the panel shown before any heap snapshot exists, laying out three ways to get one. These
 * are a snapshot action, a mark-heap action and an HPROF dump action, each with explanatory
 * bullets. MigLayout gives the info icon the first column and all text the growing second one,
 * which later rows reach with "skip". A status label beside the dump button shows the current
 * HPROF options and is refreshed through refreshStatus.
 */
package com.zendeno.frontend.heap.selection;

import com.welneria.framework.gui.HtmlLabel;
import com.welneria.framework.gui.SwingLafUtils;
import com.welneria.framework.gui.SwingUtils;
import com.welneria.framework.gui.ToolbarAction;
import com.zendeno.frontend.DialogUtil;
import com.zendeno.frontend.FrontendContext;
import com.zendeno.frontend.FrontendMessages;
import com.zendeno.frontend.actions.HprofDumpAction;
import com.zendeno.frontend.actions.MarkHeapAction;
import com.zendeno.frontend.heap.selection.actions.HeapSnapshotAction;
import com.zendeno.frontend.statistics.ui.ToolbarPanel;

import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JLabel;

import net.miginfocom.swing.MigLayout;

public class HeapWalkerPanel extends ToolbarPanel<FrontendContext> {
    /**
     * Loaded once and shared by every panel instance.
     */
    private static final Icon INFO_ICON = DialogUtil.loadIcon("info_24.png");

    private ToolbarAction snapshotAction;
    private ToolbarAction overheadAction;
    private MarkHeapAction markAction;

    private JLabel statusLabel;

    public HeapWalkerPanel(DescriptionContext view, HeapSnapshotAction snapshotAction,
                       HprofDumpAction overheadAction, MarkHeapAction markAction)
    {
        super(view);
        this.snapshotAction = snapshotAction;
        this.overheadAction = overheadAction;
        this.markAction = markAction;
        // Runs after the actions are stored, because the layout builds buttons from them.
        buildLayout();
    }

    @Override
    public void setActive(boolean active)
    {
        // Only the snapshot and dump actions follow the active state; the mark action keeps its
        // own.
        snapshotAction.setEnabled(active);
        overheadAction.setEnabled(active);
    }

    private void buildLayout()
    {
        // Insets are top, left, bottom and right in pixels. Two columns are separated by a
        // paragraph gap, and the text column takes extra width.
        setLayout(new MigLayout("insets 3 8 3 38", "[]para[grow]"));
        add(new JLabel(INFO_ICON));

        add(SwingLafUtils.emphasize(new JLabel(HeapWalkerMessages.getString("no.snapshot.taken.label"))), "wrap para");
        addHeading(HeapWalkerMessages.getString("maximum.of.features.label"));
        addButtonRow(snapshotAction, FrontendMessages.getMessage("press.button.prefix") + " ",
                     HeapWalkerMessages.getString("press.zendeno.heap.snapshot.suffix"));
        addBullets(HeapWalkerMessages.getString("heapwalker.zendeno.snapshot.content"),
                   HeapWalkerMessages.getString("heapwalker.zendeno.special.features"),
                   HeapWalkerMessages.getString("heapwalker.zendeno.other.views"));

        addButtonRow(markAction, FrontendMessages.getMessage("press.button.prefix") + " ",
                     HeapWalkerMessages.getString("press.mark.heap.suffix"));
        addBulletList(true,
                      HeapWalkerMessages.getString("heapwalker.mark.all.current.are.old"),
                      HeapWalkerMessages.getString("heapwalker.mark.new.objects.in.header"),
                      HeapWalkerMessages.getString("heapwalker.mark.select.new.or.old"));

        addHeading(HeapWalkerMessages.getString("minimum.of.overhead.label"));
        // Built inline rather than through addButtonRow because the status label takes the place
        // of a suffix text; "split" keeps prefix, button and status in one cell.
        add(new JLabel(FrontendMessages.getMessage("press.button.prefix")), "skip, split");
        JButton button = createButton(overheadAction, true);
        button.setToolTipText(null);
        add(button, "gapleft unrel, gapright unrel");
        // Assigned inside the add call so refreshStatus, called next, has a label to fill.
        add(statusLabel = new JLabel(""), "wrap unrel");
        refreshStatus();

        addBullets(HeapWalkerMessages.getString("heapwalker.hprof.separate.frame"),
                   HeapWalkerMessages.getString("heapwalker.hprof.not.all.features"),
                   HeapWalkerMessages.getString("heapwalker.hprof.low.overhead"));
        setBorder(SwingUtils.createCenterBorder());
    }

    public void refreshStatus()
    {
        // Requires the view's context to be a FrontendContext and relies on statusLabel, so it
        // only works after buildLayout.
        statusLabel.setText(((FrontendContext) getView().getContext()).getHprofOptions().getDescription());
    }

    private void addHeading(String title)
    {
        // "skip" leaves the icon column empty, and the separator stretches across the text cell.
        add(SwingLafUtils.emphasize(new JLabel(title)), "skip, wrap");
        add(SwingUtils.horizontalSeparator(), "skip, wrap unrel, growx");
    }

    private void addButtonRow(ToolbarAction action, String prefix, String suffix)
    {
        // Prefix, button and suffix share one split text cell and end the row with an unrelated
        // gap.
        add(new JLabel(prefix), "skip, split");
        JButton button = createButton(action, true);
        button.setToolTipText(null);
        add(button);
        add(new JLabel(suffix), "wrap unrel");
    }

    private void addBullets(String ... bullets)
    {
        addBulletList(false, bullets);
    }

    /**
     * Bullet texts are inserted into the HTML as given, so message strings may carry markup. When
     * isTail is true the row ends with "wrap 2*para", a doubled paragraph gap, instead of "wrap
     * para".
     */
    private void addBulletList(boolean isTail, String ... bullets)
    {
        HtmlLabel label = new HtmlLabel();
        StringBuilder b = new StringBuilder("<ul>");
        for (String bullet : bullets) {
            b.append("<li>");
            b.append(bullet);
            b.append("</li>");
        }
        b.append("</ul>");
        label.setText(b.toString());
        // Copies the panel background onto the label.
        label.setBackground(getBackground());
        add(label, "skip, gapleft 5, growx, wrap " + (isTail ? "2*" : "") + "para");
    }
}
