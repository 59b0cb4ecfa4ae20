/*
 * Provides the dialog that asks how the backend should search for a path between two heap objects
 * when the drawn graph has none. createComponents builds five check boxes with their defaults.
 * createContent places them in a direction group and an options group. The is... getters read
 * their state after the dialog closes. ReferenceGraph creates one instance when first needed,
 * reuses it, and copies the five answers into a PathRequest.
 */
package com.zendeno.frontend.heapwalker.graph.path;

import com.welneria.framework.gui.SwingUtils;
import com.welneria.framework.gui.ValidatingPanel;
import com.zendeno.frontend.FrontendFrame;
import com.zendeno.frontend.i.a.table.TitledFormPanel;

import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;

import net.miginfocom.swing.MigLayout;

public class PathSearchOptions extends TitledFormPanel {
    private static final String SETTINGS_KEY = "zendeno.views.heapwalker.graph.searchOptions";
    private static final int DEPTH_UNLIMITED = -1;
    private static final int DEFAULT_MAX_DEPTH = 400;
    private JCheckBox forwardPathCheckBox;
    private JCheckBox reversePathCheckBox;
    private JCheckBox undirectedPathCheckBox;
    private JCheckBox stopAtClassesCheckBox;
    private JCheckBox weakReferencesCheckBox;

    public PathSearchOptions(FrontendFrame frame) {
        super(frame, "Path Search Options");
    }

    /**
     * The check boxes exist only after createComponents has run, so none of these getters may be
     * called before the dialog is built.
     */
    public boolean isForwardSearch() {
        return this.forwardPathCheckBox.isSelected();
    }

    public boolean isReverseSearch() {
        return this.reversePathCheckBox.isSelected();
    }

    public boolean isUndirectedSearch() {
        return this.undirectedPathCheckBox.isSelected();
    }

    public boolean isStopAtClasses() {
        return this.stopAtClassesCheckBox.isSelected();
    }

    public boolean isIncludeWeakReferences() {
        return this.weakReferencesCheckBox.isSelected();
    }

    @Override
    protected int getDefaultHeight() {
        return -1;
    }

    @Override
    protected int getDefaultWidth() {
        return 400;
    }

    @Override
    protected void createComponents() {
        super.createComponents();
        // Defaults: both directed searches and stopping at class objects are on; the undirected
        // search and weak references are off.
        this.forwardPathCheckBox = new JCheckBox("Search for directed path from first to second object", true);
        this.reversePathCheckBox = new JCheckBox("Search for directed path from second to first object", true);
        this.undirectedPathCheckBox = new JCheckBox("Search for undirected path", false);
        this.weakReferencesCheckBox = new JCheckBox("Include weak references", false);
        this.stopAtClassesCheckBox = new JCheckBox("Stop search at class objects", true);
    }

    @Override
    protected JComponent createContent() {
        // One growing, filling column stretches both titled groups to the dialog's full width, one
        // group per row.
        final JPanel panel = new ValidatingPanel(new MigLayout("insets 0, wrap", "[grow, fill]"));
        panel.add(this.createDirectionPanel());
        panel.add(this.createOptionsPanel());
        return panel;
    }

    private JPanel createDirectionPanel() {
        final JPanel panel = SwingUtils.createTitledPanel("Search Directions");
        panel.setLayout(new MigLayout("insets 0, wrap", "[grow]"));
        panel.add(this.forwardPathCheckBox);
        panel.add(this.reversePathCheckBox);
        // wrap 0 ends the row with no gap, so the hint label sits directly under the undirected
        // check box.
        panel.add(this.undirectedPathCheckBox, "wrap 0");
        // Indenting by the check box width lines the hint up with the check box text rather than
        // with its box.
        panel.add(SwingUtils.useSmallerFont(new JLabel("not recommended")), "gapleft " + SwingUtils.CHECK_BOX_WIDTH);
        return panel;
    }

    private JPanel createOptionsPanel() {
        final JPanel panel = SwingUtils.createTitledPanel("Options");
        panel.setLayout(new MigLayout("insets 0, wrap", "[grow]"));
        panel.add(this.weakReferencesCheckBox);
        panel.add(this.stopAtClassesCheckBox, "wrap 0");
        // Uses the same layout as the direction group: the hint sits flush under its check box and
        // is indented to the check box text.
        panel.add(SwingUtils.useSmallerFont(new JLabel("uncheck only if you have classloader issues")), "gapleft " + SwingUtils.CHECK_BOX_WIDTH);
        return panel;
    }

    @Override
    protected String getTitleText() {
        return null;
    }

    @Override
    protected String getTitle() {
        return "zendeno.views.heapwalker.graph.searchOptions";
    }

    @Override
    protected boolean shouldDecorate() {
        return false;
    }
}
