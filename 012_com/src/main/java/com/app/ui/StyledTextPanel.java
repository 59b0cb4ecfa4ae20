package com.app.ui;

import com.jidesoft.swing.SimpleScrollPane;
import com.jidesoft.swing.StyledLabel;
import com.jidesoft.swing.StyledLabelBuilder;

import java.awt.BorderLayout;
import java.awt.Rectangle;

import javax.swing.BorderFactory;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.UIManager;
import javax.swing.border.Border;

/**
 * Panel showing one line of styled text in a horizontally scrolling pane, bordered like a text
 * field.
 */
public class StyledTextPanel extends JPanel
{
    private static final Border labelBorder = BorderFactory.createEmptyBorder(2, 2, 2, 2);
    private static final Rectangle originRect = new Rectangle(0, 0, 0, 0);
    private SimpleScrollPane scrollPane;
    private StyledLabel label;

    public StyledTextPanel()
    {
        label = new StyledLabel();
        label.setBorder(labelBorder);
        scrollPane = new SimpleScrollPane(label);
        scrollPane.setHorizontalScrollBarPolicy(JScrollPane.HORIZONTAL_SCROLLBAR_AS_NEEDED);
        // Vertical scrolling is off, so the text scrolls only sideways when it is wider than the
        // panel.
        scrollPane.setVerticalScrollBarPolicy(JScrollPane.VERTICAL_SCROLLBAR_NEVER);
        scrollPane.setBorder(null);
        setLayout(new BorderLayout());
        add(scrollPane, BorderLayout.CENTER);
        // Borrows the look and feel's text field border so the panel matches real text fields.
        setBorder(UIManager.getBorder("TextField.border"));
    }

    public void setText(String text)
    {
        // Old style ranges are cleared first, otherwise styles from the previous text would carry
        // over to the new text.
        label.clearStyleRanges();
        StyledLabelBuilder.setStyledText(label, text);
        // Scrolls back to the origin so new text always shows from its start.
        label.scrollRectToVisible(originRect);
    }
}
