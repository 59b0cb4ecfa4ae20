/*
 * Builds a highlighted notice box: a yellow inner panel holding a DetailLabel and a close button,
 * wrapped in an outer BorderLayout panel whose empty border comes from the overridable getPadding.
 * The close button's action hides the whole panel. showMessages fills the label from a list of
 * strings, then shows or hides the panel to match.
 */
package com.welneria.framework.gui;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Iterator;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.UIManager;

import net.miginfocom.swing.MigLayout;

/**
 * A panel showing a notice message that the user can hide.
 */
public class NoticePanel extends JPanel implements ActionListener {

    private static final Color NOTICE_BACKGROUND = new Color(0xFF, 0xFF, 0x99);
    private static final Color NOTICE_BORDER_COLOR = new Color(0xFF, 0xCC, 0x66);

    private static final Insets NO_PADDING = new Insets(0, 0, 0, 0);

    private final DetailLabel message;

    public NoticePanel(String defaultMessage) {

        // The message column grows to take spare width, and the close button sits in a fixed
        // column after an unrelated gap.
        JPanel realContents = new JPanel(new MigLayout("", "[grow]unrel[]", "[]"));
        realContents.setBackground(NOTICE_BACKGROUND);
        message = new DetailLabel(defaultMessage);
        realContents.add(message, "growx");

        realContents.setBorder(BorderFactory.createLineBorder(NOTICE_BORDER_COLOR, 2));

        JButton closeButton = new JButton(UIManager.getIcon("InternalFrame.closeIcon"));
        closeButton.setBorder(BorderFactory.createEmptyBorder());
        closeButton.addActionListener(this);
        closeButton.setToolTipText("Hide this notice");
        realContents.add(closeButton, "aligny top");

        setLayout(new BorderLayout());

        // getPadding is called from the constructor, so a subclass override runs before that
        // subclass's own fields are initialised.
        Insets padding = getPadding();
        setBorder(BorderFactory.createEmptyBorder(padding.top, padding.left, padding.bottom, padding.right));
        add(realContents, BorderLayout.CENTER);
    }

    public void setNoticeText(String notice) {
        message.setText(notice);
    }

    /**
     * Hides the whole notice, not only the inner box; showMessages with a non-empty list shows it
     * again.
     */
    public void actionPerformed(ActionEvent e) {
        setVisible(false);
    }

    protected Insets getPadding() {
        return NO_PADDING;
    }

    protected void showMessages(List errors) {
        int errorCount = errors.size();
        // An empty list hides the panel and leaves the old text in place.
        if (errorCount == 0) {
            setVisible(false);
        }
        else {
            if (errorCount == 1) {
                setNoticeText((String) errors.get(0));
            }
            else {
                // Several messages, for example two, become an HTML table of two rows, each a
                // bullet cell beside the message text.
                StringBuilder message = new StringBuilder("<html>");

                message.append("<table border=0>");
                for (Iterator it = errors.iterator(); it.hasNext();) {
                    String error = (String) it.next();
                    message.append("<tr><td valign=top>&bull;</td><td>").append(error).append("</td></tr>");
                }
                message.append("</table>");

                setNoticeText(message.toString());
            }

            setVisible(true);
        }
    }
}
