/*
 * Shows the size facts for the current object set under a title: a hint with the shallow-size
 * text, links to calculate retained and deep sizes or to use the retained objects, an explanation
 * of the size kinds, and a line on how many objects are arrays, with links to use the new or old
 * objects. The owning view panel supplies the description context, each link runs one context
 * method on the current data set, and showSizes decides which parts are visible for a given
 * selection step. Updates may come from any thread and are moved onto the event thread first.
 */
package com.zendeno.frontend.heapwalker.view;

import com.welneria.framework.gui.HelpLabel;
import com.welneria.framework.gui.HyperlinkButton;
import com.welneria.framework.gui.Edge;
import com.welneria.framework.gui.SwingUtils;
import com.welneria.framework.gui.TitlePanel;
import com.welneria.framework.classfile.NumberFormatter;
import com.zendeno.core.snapshot.HeapDumpSetData;
import com.zendeno.core.engine.SizeDisplay;
import com.zendeno.frontend.heap.selection.DescriptionContext;
import com.zendeno.frontend.heap.selection.HeapWalkerMessages;
import com.zendeno.frontend.heap.selection.SelectionStep;
import com.zendeno.probe.SystemEnvironment;

import java.awt.Color;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.text.DecimalFormat;

import javax.swing.AbstractAction;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

import net.miginfocom.swing.MigLayout;

public class SizeLinksPanel extends JPanel {
    public static final String CALCULATE_SIZES = "calculateSizes";
    public static final String USE_RETAINED_OBJECTS = "useRetainedObjects";
    public static final String USE_NEW = "useNew";
    public static final String USE_OLD = "useOld";
    public static final String CALCULATE_LINK_TEXT = HeapWalkerMessages.getString("calculate.retained.and.deep.sizes.link.label");
    /**
     * One decimal place with at least one integer digit, used for the share of arrays as a
     * percentage.
     */
    private static final DecimalFormat SIZE_FORMAT = new DecimalFormat("#0.0");

    private TitlePanel headerPanel;
    private JLabel sizeLabel;
    private HyperlinkButton calculateButton;
    private HelpLabel descriptionPane;
    private HyperlinkButton retainedButton;
    private JLabel resultLabel;
    private HyperlinkButton newButton;
    private HyperlinkButton oldButton;
    private BaseViewPanel owner;

    public SizeLinksPanel(BaseViewPanel bvp) {
        this.owner = bvp;
        buildComponents();
        layoutComponents();
    }

    public void updateSizes(final SelectionStep sel, final SizeDisplay display) {
        // Runs on the event thread straight away, or is queued there when called from another
        // thread, so the Swing labels are only changed on that thread.
        if (!SwingUtilities.isEventDispatchThread()) {
            SwingUtilities.invokeLater(() -> showSizes(sel, display));
        } else {
            showSizes(sel, display);
        }
    }

    public void setSizeText(String t) {
        sizeLabel.setText(t);
    }

    @Override
    public void setBackground(Color bg) {
        super.setBackground(bg);
        // headerPanel is null until buildComponents runs, so the check covers any call made before
        // that, such as one during superclass construction.
        if (headerPanel != null) {
            headerPanel.setBackground(bg);
        }
    }

    private void buildComponents() {
        headerPanel = new TitlePanel(false);
        headerPanel.setIcon(DescriptionContext.SIZE_ICON);
        sizeLabel = new JLabel();
        calculateButton = createLinkButton(CALCULATE_LINK_TEXT, CALCULATE_SIZES,
                                           c -> c.calculateSizes(c.getDataSet().getSetNumber()));
        descriptionPane = new HelpLabel(HeapWalkerMessages.getHtml(
                "heapwalker.sizes.description",
                "" +
                        "<p>There are 3 types of size measurements:</p>" +
                        "<ul>" +
                        "<li>The <b>shallow size</b> does not include the size of referenced arrays and instances but only the size" +
                        " of the corresponding pointers. For the first object set with all objects on the heap, the shallow size is equal to the retained and" +
                        " the deep size.</li>" +
                        "<li>The <b>retained size</b> is calculated as the shallow size plus the total size of all objects" +
                        " that would be garbage collected if the current object set were to be removed. This size tells you how much" +
                        " memory is really behind an object set.</li>" +
                        "<li>The <b>deep size</b> is calculated as the shallow size plus the total size of all referenced objects." +
                        " In extreme cases, this value may be a significant percentage of the entire heap.</li>" +
                        "</ul>"));
        retainedButton = createLinkButton(HeapWalkerMessages.getString("use.retained.objects.link.label"), USE_RETAINED_OBJECTS,
                                          c -> c.calculateRetained(c.getDataSet().getSetNumber()));

        Font f = headerPanel.getFont();
        // On Mac the header is bold at 1.1 times the base size and the size line and first two
        // links are bold at 0.8 times; elsewhere only the header changes, to 1.3 times.
        if (SystemEnvironment.isMac()) {
            headerPanel.setFont(f.deriveFont(Font.BOLD, 1.1f * f.getSize()));
            Font f2 = f.deriveFont(Font.BOLD, 0.8f * f.getSize());
            sizeLabel.setFont(f2);
            calculateButton.setFont(f2);
            retainedButton.setFont(f2);
        } else {
            headerPanel.setFont(f.deriveFont(Font.BOLD, 1.3f * f.getSize()));
        }
        resultLabel = new JLabel();
        newButton = createLinkButton(HeapWalkerMessages.getString("use.new.link.label"), USE_NEW,
                                     c -> c.calculateSizesWith(c.getDataSet().getSetNumber(), true));
        oldButton = createLinkButton(HeapWalkerMessages.getString("use.old.link.label"), USE_OLD,
                                     c -> c.calculateSizesWith(c.getDataSet().getSetNumber(), false));
    }

    private void layoutComponents() {
        // With hidemode 3 hidden components take no space, so links switched off in showSizes
        // collapse the row.
        setLayout(new MigLayout(SwingUtils.largeInsetsSpec(Edge.TOP) + ", hidemode 3",
                                "[grow]"));
        add(headerPanel, "growx");
        add(sizeLabel, "newline, split");
        add(calculateButton);
        add(descriptionPane);
        add(retainedButton, "gapleft 7");
        // hidemode 0 keeps the result label's space even while it is hidden.
        add(resultLabel, "newline, hidemode 0, split");
        add(newButton);
        add(oldButton);
    }

    private void showSizes(SelectionStep selection, SizeDisplay displaySizes) {
        // An empty data set hides the calculate, description and retained parts.
        final boolean hasObjects = owner.getHeapWalker().getDescription().getDataSet().getSetNumber() > 0;
        // Without an active selection step the calculate link is shown and the hint gets a
        // trailing ", " to run into it; with one, the explanation of the size kinds is shown.
        boolean basic = hasObjects && !selection.isActive();
        sizeLabel.setText(selection.getHint() + (basic ? ", " : ""));
        headerPanel.setTitle(selection.getSummaryText());
        calculateButton.setVisible(basic);
        descriptionPane.setVisible(hasObjects && selection.isActive());
        retainedButton.setVisible(hasObjects && owner.getHeapWalker().getDescription().canUseRetained());

        HeapDumpSetData data = selection.getSelection();
        // Falls back to the whole data set when the step has no selection data.
        if (data == null) {
            data = owner.getHeapWalker().getDescription().getDataSet();
        }
        resultLabel.setText(formatSizeText(data, displaySizes));

        // The new and old links appear only when some but not all objects are arrays, e.g. 50
        // arrays out of 200 objects.
        final boolean hasDifference = (data.getArrayCount() > 0 && data.getInstanceCount() != data.getArrayCount());
        newButton.setVisible(hasDifference);
        oldButton.setVisible(hasDifference);
    }

    private String formatSizeText(HeapDumpSetData data, SizeDisplay mode) {
        String result;
        // Empty text when there are no objects or the mode is NONE; the full label when every
        // object is an array, and the empty label when none is.
        if (data.getInstanceCount() == 0 || mode == SizeDisplay.NONE) {
            result = "";
        } else {
            int arrays = data.getArrayCount();
            if (data.getInstanceCount() == arrays) {
                result = mode.getFullLabel();
            } else if (arrays == 0) {
                result = mode.getEmptyLabel();
            } else {
                // For 200 objects with 50 arrays the share is "25.0", passed to the mode's format
                // with the formatted count 50.
                String share = SIZE_FORMAT.format(100.0 * arrays / data.getInstanceCount());
                result = mode.format(NumberFormatter.formatLong(arrays), share);
            }
        }
        return result;
    }

    /**
     * Called from the owner's updateEnabled; this is how links disabled after a click are turned
     * back on.
     */
    public void setButtonsEnabled(boolean e) {
        calculateButton.setEnabled(e);
        retainedButton.setEnabled(e);
        newButton.setEnabled(e);
        oldButton.setEnabled(e);
    }

    private HyperlinkButton createLinkButton(String name, String id, SizeLinkAction action) {
        HyperlinkButton btn = new HyperlinkButton(name,
                                                  new AbstractAction() {
                                                      @Override
                                                      public void actionPerformed(ActionEvent e) {
                                                          HyperlinkButton btn = (HyperlinkButton) e.getSource();
                                                          // A click on a disabled link does nothing; otherwise
                                                          // the link disables itself before starting the work,
                                                          // so a second click cannot start it twice.
                                                          if (btn.isEnabled()) {
                                                              btn.setEnabled(false);
                                                              DescriptionContext ctx = owner.getHeapWalker().getDescription();
                                                              action.actionPerformed(ctx);
                                                          }
                                                      }
                                                  });
        btn.setName(id);
        return btn;
    }

    private interface SizeLinkAction {
        void actionPerformed(DescriptionContext context);
    }

}
