/*
 * Shows an error message as a label on a pink panel with a 2-pixel red line border, with an
 * optional button that runs a supplied action. The constructor builds the whole component tree
 * once, so the message and title are fixed afterwards. Subclasses can override getPanelInsets to
 * add an empty outer margin around the bordered contents.
 */
package com.zendeno.frontend.chart.selection;

import com.welneria.framework.gui.ActionButton;
import com.welneria.framework.gui.SwingLafUtils;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Insets;

import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.JLabel;
import javax.swing.JPanel;

import net.miginfocom.swing.MigLayout;

/**
 * ErrorMessagePanel是指示错误信息的面板。
 * 
 * 此面板包含一个标签(label)和一个可选的超链接按钮(optional hyperlink)。
 */

public class ErrorMessagePanel extends JPanel {

    /**
     * Component names set on the panel and on the action button, so other code can find them by
     * name.
     */
    public static final String errorPanelName = "errorMessagePanel";
    public static final String hyperlinkLabelName = "hyperlinkLabel";

    private static final Color BACKGROUND_COLOR = new Color(255, 220, 220);
    private static final Color BORDER_COLOR = new Color(0xFF, 0x11, 0x31);

    private JLabel messageLabel;
    private String title;

    /**
     * The tab title is only stored and returned by getTitle; it is never displayed by this panel.
     */
    public ErrorMessagePanel(String tabTitle, String message, Action errorAction) {
        this.title = tabTitle;
        setName(errorPanelName);
        JPanel contents = new JPanel(new MigLayout("","[][]","[]"));
        contents.setBackground(BACKGROUND_COLOR); 
        contents.setBorder(BorderFactory.createLineBorder(BORDER_COLOR, 2));

        messageLabel = new JLabel(message);
        contents.add(messageLabel);
        
        // The button is added only when an action is given, so a null action yields a label-only
        // panel.
        if (errorAction != null) {
            ActionButton button = new ActionButton(errorAction);
            button.setName(hyperlinkLabelName);  
            contents.add(button);
        }  
        setLayout(new BorderLayout());
        
        // getPanelInsets is called from the constructor, so an override runs before any subclass
        // fields are initialized.
        Insets insets = getPanelInsets();
        setBorder(BorderFactory.createEmptyBorder(insets.top, insets.left, insets.bottom, insets.right));
        add(contents, BorderLayout.CENTER);
    }

    
    public String getMessage() {
        return messageLabel.getText();
    }
    
    public String getTitle() {
        return title;
    }

    /**
     * The default of zero insets means the red border sits flush with the panel's edges.
     */
    protected Insets getPanelInsets() {
        return SwingLafUtils.zeroInsets;
    }

}
