/*
 * Builds a form where the user chooses how many paths to garbage collector roots to compute (one,
 * up to a typed count, or all), plus two check box options, and exposes these choices through
 * getters. createComponents makes the widgets, and bindListeners and createContent then use them,
 * so it has to run before both. bindListeners adds a resize listener and a document listener on
 * the count field. createContent places every widget in one GridBag column. The helper listeners
 * reach upToRootsButton and descriptionLabel directly, so those two fields must stay visible
 * within the package.
 */
package com.zendeno.frontend.heapwalker.references;

import com.welneria.framework.gui.SwingUtils;
import com.welneria.framework.gui.ValidatingPanel;
import com.welneria.framework.gui.WrappingTextLabel;
import com.zendeno.frontend.FrontendFrame;
import com.zendeno.frontend.i.a.table.TitledFormPanel;

import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;

import javax.swing.ButtonGroup;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JTextField;

public class PathToRootOptionsPanel extends TitledFormPanel {
    private static final String OPTIONS_KEY = "zendeno.views.heapwalker.references.pathToRootOptions";
    private static final String DESCRIPTION = "Calculating a single path to a garbage collector root is faster and often sufficient for memory leak detection. ";
    private static final int DEFAULT_HEIGHT = -1;
    private static final int PREFERRED_WIDTH = 350;
    private JRadioButton singleRootButton;
    JRadioButton upToRootsButton;
    private JRadioButton allRootsButton;
    private ButtonGroup rootsGroup;
    WrappingTextLabel descriptionLabel;
    private JTextField upToField;
    private JCheckBox classRootsBox;
    private JCheckBox weakRefsBox;

    public PathToRootOptionsPanel(FrontendFrame window) {
        super(window, "Path To GC Root Options");
    }

    // 1 for a single root, the entered count for "up to", 0 for all roots or an unparsable count
    public int getRootCount() {
        if (singleRootButton.isSelected()) {
            return 1;
        }
        if (upToRootsButton.isSelected()) {
            try {
                // Text such as "5" gives 5. Empty text or text with spaces, such as " 5", throws
                // NumberFormatException and gives 0 below, which is the same value as "all roots".
                return Integer.parseInt(upToField.getText());
            }
            catch (NumberFormatException e) {
                return 0;
            }
        }
        // This is the "all roots" case. The group always holds one selection here, because
        // singleRootButton starts out selected.
        return 0;
    }

    public boolean isUseClassesAsRoots() {
        return classRootsBox.isSelected();
    }

    public boolean isIncludeWeakReferences() {
        return weakRefsBox.isSelected();
    }

    @Override
    protected int getDefaultHeight() {
        return DEFAULT_HEIGHT;
    }

    @Override
    protected int getDefaultWidth() {
        return PREFERRED_WIDTH;
    }

    @Override
    protected void createComponents() {
        // Base components are created first, then this panel's own widgets.
        super.createComponents();
        descriptionLabel = new WrappingTextLabel();
        descriptionLabel.setText(DESCRIPTION);
        // The count field starts at 2 even though "Single root" is the selected option.
        upToField = new JTextField("2");
        singleRootButton = new JRadioButton("Single root", true);
        singleRootButton.setName("single");
        upToRootsButton = new JRadioButton("Up to ", false);
        upToRootsButton.setName("upTo");
        allRootsButton = new JRadioButton("All roots", false);
        allRootsButton.setName("all");
        // The group keeps the three root options mutually exclusive, so getRootCount only needs to
        // test two of them.
        rootsGroup = new ButtonGroup();
        rootsGroup.add(singleRootButton);
        rootsGroup.add(upToRootsButton);
        rootsGroup.add(allRootsButton);
        weakRefsBox = new JCheckBox("Include weak references", false);
        // "Use classes as roots" starts checked and weak references start unchecked.
        classRootsBox = new JCheckBox("Use classes as roots", true);
    }

    @Override
    protected void bindListeners() {
        super.bindListeners();
        // The description label has to be laid out again when the panel size changes.
        addResizeListener(new ResizeListener(this));
        // The listener is added only after the field was given its initial "2", so that default
        // text does not switch the selection to "up to".
        upToField.getDocument().addDocumentListener(new OptionsDocumentListener(this));
    }

    @Override
    protected JComponent createContent() {
        JPanel panel = new ValidatingPanel(new GridBagLayout());
        GridBagConstraints gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 0;
        gridBagConstraints.anchor = GridBagConstraints.NORTHWEST;
        gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
        gridBagConstraints.weightx = 1.0;
        panel.add(descriptionLabel, gridBagConstraints);

        // A 10 pixel top inset separates the radio group from the description. It is reset to 0
        // for the next rows.
        gridBagConstraints.gridy++;
        gridBagConstraints.insets.top = 10;
        gridBagConstraints.fill = GridBagConstraints.NONE;
        gridBagConstraints.weightx = 0.0;
        panel.add(singleRootButton, gridBagConstraints);

        gridBagConstraints.insets.top = 0;
        JPanel upToRootsPanel = new JPanel(new FlowLayout(FlowLayout.LEFT, 0, 0));
        upToRootsPanel.add(upToRootsButton);
        Dimension d = upToField.getPreferredSize();
        // This keeps the field's preferred height and narrows its width to 30 so it fits inline
        // between the radio button and the "roots" label.
        d.width = 30;
        upToField.setPreferredSize(d);
        upToRootsPanel.add(upToField);
        upToRootsPanel.add(new JLabel("  roots"));
        gridBagConstraints.gridy++;
        panel.add(upToRootsPanel, gridBagConstraints);

        gridBagConstraints.gridy++;
        panel.add(allRootsButton, gridBagConstraints);

        gridBagConstraints.gridy++;
        gridBagConstraints.insets.top = 10;
        panel.add(weakRefsBox, gridBagConstraints);

        gridBagConstraints.gridy++;
        gridBagConstraints.insets.top = 0;
        panel.add(classRootsBox, gridBagConstraints);
        gridBagConstraints.gridy++;
        // The hint is indented by the width of an empty check box so it lines up past the box of
        // the check box above. The inset stays for all later rows.
        gridBagConstraints.insets.left += new JCheckBox().getPreferredSize().width;
        panel.add(SwingUtils.useSmallerFont(new JLabel("uncheck only if you have classloader issues")), gridBagConstraints);
        gridBagConstraints.gridy++;
        // A filler panel with weighty 1 takes up the remaining vertical space, which keeps the
        // real rows packed at the top.
        gridBagConstraints.fill = GridBagConstraints.BOTH;
        gridBagConstraints.weightx = 1.0;
        gridBagConstraints.weighty = 1.0;
        gridBagConstraints.gridwidth = GridBagConstraints.REMAINDER;
        gridBagConstraints.gridx = 0;
        panel.add(new JPanel(), gridBagConstraints);
        return panel;
    }

    @Override
    protected String getTitleText() {
        return "Select options for the path to root analysis:";
    }

    @Override
    protected String getTitle() {
        // This returns the options key string, not a sentence; the readable heading comes from
        // getTitleText.
        return OPTIONS_KEY;
    }
}
