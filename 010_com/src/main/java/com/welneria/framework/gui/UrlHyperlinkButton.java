/*
 * A hyperlink button built from a URL string. Clicking it opens the URL with install4j's
 * Util.showUrl. Its right-click menu copies the button's text to the system clipboard and then
 * shows an information alert.
 */
package com.welneria.framework.gui;
import com.app.ui.ContextMenu;

import com.welneria.framework.AppServices;
import com.install4j.api.Util;

import java.awt.Toolkit;
import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.StringSelection;
import java.awt.event.ActionEvent;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.JOptionPane;

public class UrlHyperlinkButton extends HyperlinkButton {

    public UrlHyperlinkButton(final String url) {
        super(url, new AbstractAction() {
            public void actionPerformed(ActionEvent e) {
                try {
                    // A string that is not a valid URI, or that cannot form a URL, only prints a
                    // stack trace; no browser opens.
                    Util.showUrl(new URI(url).toURL());
                } catch (MalformedURLException | URISyntaxException ex) {
                    ex.printStackTrace();
                }
            }
        });

        ContextMenu menu = new ContextMenu();
        AbstractAction copyAction = new AbstractAction() {
        	{
        		putValue(Action.NAME, Messages.getString("copy.url.to.clipboard.action"));
        	}

			@Override
			public void actionPerformed(ActionEvent e) {
				copyUrlToClipboard();
			}
        };
        menu.add(copyAction);
        setComponentPopupMenu(menu);
    }

    /**
     * Copies the current button text, not the constructor argument. The StringSelection is both
     * the contents and the clipboard owner.
     */
    public void copyUrlToClipboard() {
        String m = getText();
        StringSelection s = new StringSelection(m);
        Clipboard clip = Toolkit.getDefaultToolkit().getSystemClipboard();
        clip.setContents(s, s);

        AppServices.getInstance().showAlert(this, Messages.getString("url.copied.to.clipboard.alert"), null, JOptionPane.INFORMATION_MESSAGE);
    }
}
