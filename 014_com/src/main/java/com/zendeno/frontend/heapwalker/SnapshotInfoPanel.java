/*
 * Builds the placeholder panel that is shown while no heap snapshot exists. It offers buttons for
 * a ZendeNo heap snapshot, for marking the heap at the start of a use case, and for an HPROF
 * snapshot. Each button sits in a sentence with HTML bullet lists under it. All rows go into one
 * two-column MigLayout. The info icon fills the first column of the first row only, and every
 * later row skips that column so its text lines up under the opening message.
 */
package com.zendeno.frontend.heapwalker;

import com.welneria.framework.gui.HtmlTextPane;
import com.welneria.framework.gui.SwingLafUtils;
import com.welneria.framework.gui.ToolbarAction;
import com.zendeno.frontend.IconLoader;
import com.zendeno.frontend.SessionFrame;
import com.zendeno.frontend.actions.MarkHeapAction;
import com.zendeno.frontend.actions.SaveHprofSnapshotAction;
import com.zendeno.frontend.common.widgets.info.InfoViewBase;
import com.zendeno.frontend.heap.actions.TakeSnapshotAction;

import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JLabel;

import net.miginfocom.swing.MigLayout;

public class SnapshotInfoPanel extends InfoViewBase<SessionFrame> {

    private static final Icon infoIcon = IconLoader.load("info_24.png");

    /**
     * The three actions are kept because buildLayout turns them into buttons and setActionsEnabled
     * toggles them later.
     */
    private ToolbarAction zendenoSnapshotButton;
    private ToolbarAction hprofSnapshotButton;
    private MarkHeapAction useCaseButton;

    /**
     * The action fields are assigned before buildLayout runs, because the layout reads them to
     * create its buttons.
     */
    public SnapshotInfoPanel(HeapWalkerView model, TakeSnapshotAction snapshotAction,
                             SaveHprofSnapshotAction hprofAction, MarkHeapAction useCaseAction) {
        super(model);

        zendenoSnapshotButton = snapshotAction;
        hprofSnapshotButton = hprofAction;
        useCaseButton = useCaseAction;
        buildLayout();
    }

    @Override
    public void setActionsEnabled(boolean enabled) {
        // Only the ZendeNo and HPROF snapshot actions are switched here, and the use-case marking
        // action keeps its own enabled state.
        zendenoSnapshotButton.setEnabled(enabled);
        hprofSnapshotButton.setEnabled(enabled);
    }

    private void buildLayout() {
        // Insets are given as top, left, bottom and right (3, 8, 3, 38). The column spec gives a
        // fixed first column for the icon and a growing second column for text, separated by a
        // paragraph gap.
        setLayout(new MigLayout("insets 3 8 3 38", "[]para[grow]"));

        add(new JLabel(infoIcon));
        // The "wrap para" ends the first row and leaves a paragraph-sized gap before the first
        // heading.
        add(SwingLafUtils.makeTransparentIfStyled(new JLabel("No snapshot has been taken.")), "wrap para");

        addHeading("For a maximum of features:");
        addButtonRow(zendenoSnapshotButton, "Press ", "to take a ZendeNo heap snapshot");
        addBullets("The snapshot is displayed in this frame and saved together with profiling information from other views",
                   "For live profiling sessions, special features are available",
                   "Integrations with other views require this snapshot type");

        // The leading space in " to indicate" is part of the label text itself, unlike the other
        // two rows.
        addButtonRow(useCaseButton, "Press ", " to indicate the starting point of a use case");
        // Passing true doubles the gap after this list, which sets the HPROF section further
        // apart.
        addBulletPoints(true, "All objects that are currently on the heap will be marked as old",
                          "When you take the next heap snapshot, new and old objects will be listed separately in the header",
                          "You can select new or old objects only, making it easy to track down memory leaks");

        addHeading("For a minimum of overhead:");
        addButtonRow(hprofSnapshotButton, "Press ", "to take an HPROF heap snapshot");
        addBullets("The snapshot is saved separately and displayed in another frame",
                   "Not all features are available", "Memory and CPU overhead in the profiled VM are lower than for the ZendeNo snapshot");

        setBorder(SwingLafUtils.createDefaultBorder());
    }

    /**
     * Each heading is a label plus a horizontal separator, both in the text column. The separator
     * grows to the full width and is followed by an unrelated-size gap.
     */
    private void addHeading(String heading) {
        add(SwingLafUtils.makeTransparentIfStyled(new JLabel(heading)), "skip, wrap");
        add(SwingLafUtils.newSeparator(), "skip, wrap unrel, growx");
    }

    /**
     * "split" keeps the leading label, the button and the trailing label in one cell of the text
     * column. The tooltip is cleared because the surrounding sentence already describes the
     * action.
     */
    private void addButtonRow(ToolbarAction button, String text1, String text2) {
        add(new JLabel(text1), "skip, split");
        JButton b = createButton(button, true);
        b.setToolTipText(null);
        add(b);
        add(new JLabel(text2), "wrap unrel");
    }

    private void addBullets(String... texts) {
        addBulletPoints(false, texts);
    }

    /**
     * Renders the texts as a borderless HTML table, with one row per text that has a bullet cell
     * and a text cell. For example, three texts give three rows. The pane takes the panel's
     * background and spans the text column with a 5-pixel left indent. The trailing gap is "para",
     * or "2*para" when oneMore is true.
     */
    private void addBulletPoints(boolean oneMore, String ... texts) {
        HtmlTextPane pane = new HtmlTextPane();
        StringBuilder builder = new StringBuilder("<table border=\"0\" cellspacing=\"0\">");
        for (String text : texts) {
            builder.append("<tr><td>&bull;</td><td>").append(text).append("</td></tr>");
        }
        builder.append("</table>");
        pane.setText(builder.toString());

        pane.setBackground(getBackground());
        add(pane, "skip, gapleft 5, growx, wrap " + (oneMore ? "2*" : "") + "para");
    }
}
