/*
 * Options panel for the path-to-GC-root search. The user picks a single root, up to N roots or all
 * roots, and toggles weak references and classes as roots. getMaxDepth turns the radio choice into
 * a number, and two getters read the check boxes. Components are created in buildComponents;
 * addListeners and createContentPanel use them, so it must run first. Typing in the count field
 * selects "Up to", and resizing triggers a relayout so the help text is measured again for the new
 * width.
 */
package com.zendeno.frontend.heapwalker.classes;

import com.app.ui.MessageLabel;
import com.app.ui.TreeValidatingPanel;
import com.zendeno.frontend.FrontendWindow;
import com.zendeno.frontend.tables.OptionPanel;

import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;

import javax.swing.ButtonGroup;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JTextField;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

public class PathToRootOptionsPanel extends OptionPanel
{

    /**
     * Returned by getHelpKey.
     */
    private static final String PATH_TO_ROOT_OPTIONS_KEY = "zendeno.views.heapwalker.references.pathToRootOptions";
    private static final String HELP_TEXT =
            "Calculating a single path to a garbage collector root is faster and often sufficient for memory leak detection. ";

    private static final int NO_LIMIT = -1;
    private static final int PREFERRED_WIDTH = 350;

    private JRadioButton singleRootButton;

    private JRadioButton upToButton;

    private JRadioButton allRootsButton;

    private ButtonGroup rootButtonGroup;

    private MessageLabel helpLabel;

    private JTextField depthField;

    private JCheckBox classRootsBox;

    private JCheckBox weakReferencesBox;

    public PathToRootOptionsPanel(FrontendWindow frontendWindow)
    {
        super(frontendWindow, "Path To GC Root Options");
    }

    /**
     * "Single root" gives 1, and "Up to" gives the parsed field value, so "5" gives 5. Everything
     * else gives 0: "All roots", and a field that is not a number such as "abc".
     */
    public int getMaxDepth()
    {
        if (singleRootButton.isSelected())
        {
            return 1;
        }
        else if (upToButton.isSelected())
        {
            try
            {
                return Integer.parseInt(depthField.getText());
            }
            catch (NumberFormatException e)
            {
                return 0;
            }
        }
        return 0;
    }

    public boolean isUsingClassRoots()
    {
        return classRootsBox.isSelected();
    }

    public boolean isIncludingWeakReferences()
    {
        return weakReferencesBox.isSelected();
    }

    protected int getDefaultDepth()
    {
        return NO_LIMIT;
    }

    protected int getPreferredWidth()
    {
        return PREFERRED_WIDTH;
    }

    protected void buildComponents()
    {
        super.buildComponents();

        helpLabel = new MessageLabel();
        helpLabel.setText(HELP_TEXT);
        // The count field starts at 2 while "Single root" is selected.
        depthField = new JTextField("2");
        singleRootButton = new JRadioButton("Single root", true);
        upToButton = new JRadioButton("Up to ", false);
        allRootsButton = new JRadioButton("All roots", false);

        // The group keeps exactly one of the three options selected at a time.
        rootButtonGroup = new ButtonGroup();
        rootButtonGroup.add(singleRootButton);
        rootButtonGroup.add(upToButton);
        rootButtonGroup.add(allRootsButton);

        weakReferencesBox = new JCheckBox("Include weak references", false);
        // Classes as roots default to on, weak references to off.
        classRootsBox = new JCheckBox("Use classes as roots", true);
    }

    protected void addListeners()
    {
        super.addListeners();

        addResizeListener(new ComponentAdapter()
        {
            public void componentResized(ComponentEvent e)
            {
                // The help label is invalidated before relayout so its text is measured again for
                // the new width.
                helpLabel.invalidate();
                relayout();
            }
        });
        // Every kind of edit to the count field, deletions included, selects "Up to", so entering
        // a number implies that option.
        depthField.getDocument().addDocumentListener(
            new DocumentListener()
            {
                public void changedUpdate(DocumentEvent e)
                {
                    upToButton.setSelected(true);
                }

                public void insertUpdate(DocumentEvent e)
                {
                    upToButton.setSelected(true);
                }

                public void removeUpdate(DocumentEvent e)
                {
                    upToButton.setSelected(true);
                }
            });
    }

    protected JComponent createContentPanel()
    {
        JPanel panel = new TreeValidatingPanel(new GridBagLayout());
        // Components stack in column 0, one per row and anchored top-left. An insets.top of 10
        // separates the help text, the root choices and the check boxes.
        GridBagConstraints gbc = new GridBagConstraints();
        {
            gbc.gridx = 0;
            gbc.gridy = 0;
            gbc.anchor = GridBagConstraints.NORTHWEST;
            gbc.fill = GridBagConstraints.HORIZONTAL;
            gbc.weightx = 1;
            panel.add(helpLabel, gbc);
            gbc.gridy++;

            gbc.insets.top = 10;
            gbc.fill = GridBagConstraints.NONE;
            gbc.weightx = 0;

            panel.add(singleRootButton, gbc);
            gbc.insets.top = 0;

            // The "Up to" button, a 30-pixel-wide count field and the "roots" label share one flow
            // row with no gaps.
            JPanel rootPanel = new JPanel(new FlowLayout(FlowLayout.LEFT, 0, 0));
            rootPanel.add(upToButton);
            Dimension size = depthField.getPreferredSize();
            size.width = 30;
            depthField.setPreferredSize(size);
            rootPanel.add(depthField);
            rootPanel.add(new JLabel("  roots"));

            gbc.gridy++;
            panel.add(rootPanel, gbc);

            gbc.gridy++;
            panel.add(allRootsButton, gbc);
            gbc.gridy++;
            gbc.insets.top = 10;
            panel.add(weakReferencesBox, gbc);
            gbc.gridy++;
            gbc.insets.top = 0;
            panel.add(classRootsBox, gbc);

            gbc.gridy++;
            // The hint is indented by an empty check box's preferred width so it starts under the
            // check box text rather than its box.
            gbc.insets.left += new JCheckBox().getPreferredSize().width;
            panel.add(new JLabel(" (uncheck only if you have classloader issues)"), gbc);

            gbc.gridy++;
            // A last empty panel takes all the spare space in both directions, which keeps the
            // rows packed at the top-left.
            gbc.fill = GridBagConstraints.BOTH;
            gbc.weightx = 1;
            gbc.weighty = 1;
            gbc.gridwidth = GridBagConstraints.REMAINDER;
            gbc.gridx = 0;
            panel.add(new JPanel(), gbc);
        }
        return panel;
    }

    protected String getDescription()
    {
        return "Select options for the path to root analysis:";
    }

    protected String getHelpKey()
    {
        return PATH_TO_ROOT_OPTIONS_KEY;
    }
}
