package com.welneria.framework.gui;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JPanel;

/**
 * A panel that shows a message, such as a notice above a view or the text of an empty card.
 * Subclasses lay out its content label themselves; by default the label fills the panel.
 */
public class MessagePanel extends JPanel {

    /**
     * The text of a message panel, with links after it.
     */
    public static class ContentLabel extends JPanel {

        private final DetailLabel text = new DetailLabel();
        private final JPanel links = new JPanel(new FlowLayout(FlowLayout.LEFT, SwingUtils.SMALL_GAP, 0));

        public ContentLabel() {
            super(new BorderLayout(SwingUtils.SMALL_GAP, 0));
            setOpaque(false);
            links.setOpaque(false);
            add(text, BorderLayout.CENTER);
            add(links, BorderLayout.EAST);
        }

        public void setPlainText(String plainText) {
            setHtml(ArgumentEscaper.escapeHtml(plainText));
        }

        public void setHtml(String html) {
            text.setText(html);
        }

        public void setMessage(String message) {
            setHtml(message);
        }

        public void addLink(JButton link) {
            links.add(link);
        }
    }

    /**
     * Escapes the characters that HTML would take as markup.
     */
    private static final class ArgumentEscaper {
        static String escapeHtml(String text) {
            return text == null ? "" : text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
        }
    }

    private final ContentLabel contentLabel = new ContentLabel();

    public MessagePanel() {
        this(null);
    }

    public MessagePanel(String message) {
        super(new BorderLayout());
        add(contentLabel, BorderLayout.CENTER);
        if (message != null) {
            setMessage(message);
        }
    }

    public ContentLabel getContentLabel() {
        return contentLabel;
    }

    public ContentLabel getMessageLabel() {
        return contentLabel;
    }

    public void setMessage(String message) {
        contentLabel.setHtml(message);
    }

    /**
     * Shows the messages one below the other.
     */
    public void showMessages(List<String> messages) {
        contentLabel.setHtml(String.join("<br>", messages));
        setVisible(true);
    }

    public void clearMessages() {
        contentLabel.setHtml("");
        setVisible(false);
    }
}
