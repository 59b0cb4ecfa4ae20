// Stand-in for the IDE's link label, which only the IntelliJ IDEA host supplies.
package com.intellij.ui;

import java.awt.Cursor;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.swing.JLabel;
import javax.swing.event.HyperlinkEvent;
import javax.swing.event.HyperlinkListener;

public class HyperlinkLabel extends JLabel {
    private final List<HyperlinkListener> listeners = new CopyOnWriteArrayList<>();

    public HyperlinkLabel() {
        setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
        addMouseListener(new MouseAdapter() {
            @Override
            public void mouseClicked(MouseEvent e) {
                HyperlinkEvent event = new HyperlinkEvent(HyperlinkLabel.this, HyperlinkEvent.EventType.ACTIVATED, null);
                for (HyperlinkListener listener : listeners) {
                    listener.hyperlinkUpdate(event);
                }
            }
        });
    }

    public void setHyperlinkText(String beforeLinkText, String linkText, String afterLinkText) {
        setText("<html>" + beforeLinkText + "<a href=\"\">" + linkText + "</a>" + afterLinkText + "</html>");
    }

    public void addHyperlinkListener(HyperlinkListener listener) {
        listeners.add(listener);
    }
}
