/*
 * Maps help IDs to documentation URLs and opens them through Util.showUrl. The constructor reads
 * help.xml from the given folder once and builds a target-to-URL map from the root's children, or
 * an empty map when the file is absent. Help buttons, F1/Help key bindings and activated
 * hyperlinks all call openHelp. openHelp opens http(s) keys as they are and looks up every other
 * key through resolveHelpUrl, which adds the base URL and a light or dark theme query.
 */
package com.welneria.framework.gui;

import com.welneria.framework.gui.laf.LafHelper;
import com.welneria.framework.util.Identifiers;
import com.install4j.api.Util;

import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.io.File;
import java.io.IOException;
import java.io.StringReader;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.Collections;
import java.util.Map;
import java.util.stream.Collectors;

import javax.swing.AbstractAction;
import javax.swing.AbstractButton;
import javax.swing.InputMap;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.KeyStroke;
import javax.swing.event.HyperlinkEvent;
import javax.swing.event.HyperlinkListener;

import org.jdom2.JDOMException;
import org.jdom2.input.SAXBuilder;
import org.jdom2.input.sax.XMLReaders;
import org.xml.sax.InputSource;

public class HelpLinks implements HyperlinkListener, AppSettings {
    public interface HelpIdSupplier {
        String getHelpId();
    }

	/**
	 * A private object is used as the action key, so it cannot clash with any string key already
	 * in a component's action map.
	 */
	private static final Object ACTION_KEY = new Object();
	public static final KeyStroke HELP_KEY_STROKE = KeyStroke.getKeyStroke(KeyEvent.VK_HELP, 0);
	public static final KeyStroke F1_KEY_STROKE = KeyStroke.getKeyStroke(KeyEvent.VK_F1, 0);
	private final Map<String, String> helpUrls;
	private final String baseUrl;

	public HelpLinks(File folder, String baseUrl) {
	    this.baseUrl = baseUrl;
		File helpXml = new File(folder, "help.xml");
		if (helpXml.exists()) {
			try {
			    SAXBuilder builder = new SAXBuilder();
			    // Parsing does not validate and does not load the external DTD, and the entity
			    // resolver returns empty input for every external entity, so those entities
			    // resolve to empty text.
			    builder.setXMLReaderFactory(XMLReaders.NONVALIDATING);
			    builder.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
			    builder.setEntityResolver((s, s1) -> new InputSource(new StringReader("")));
				// Each child element gives a map entry: its target attribute is the key, and its
				// url attribute, resolved by Identifiers.resolveDocUrl with "doc/", is the value.
				// Collectors.toMap throws IllegalStateException if two children share a target.
				helpUrls = builder.build(helpXml).getRootElement().getChildren().stream().collect(
					Collectors.toMap(
						e->e.getAttributeValue("target"),
						e->Identifiers.resolveDocUrl(e.getAttributeValue("url"), "doc/")
					)
				);
			} catch (JDOMException | IOException e) {
				// Parse and read errors are rethrown unchecked, so a malformed help.xml makes
				// construction fail.
				throw new RuntimeException(e);
			}
		} else {
			helpUrls = Collections.emptyMap();
		}
	}

	public JButton createHelpButton(String helpKey) {
		JButton button = new JButton(Messages.getString("help.action"), GuiUtils.iconUnlessMac(Icons.helpIcon16));
		bindHelpAction(button, helpKey);
		return button;
	}

	@Override
	public void hyperlinkUpdate(HyperlinkEvent e) {
		if (e.getEventType() == HyperlinkEvent.EventType.ACTIVATED) {
			// getDescription returns the raw href text, so a link may carry either a help ID or a
			// full http(s) URL.
			openHelp(e.getDescription());
		}
	}

	public void bindHelpAction(AbstractButton button, String helpKey) {
    	// A null key leaves the button with no help listener, so clicking it does nothing.
    	if (helpKey != null) {
		    button.addActionListener(e->{
				openHelp(helpKey);
			});
		}
	}

    public void bindHelpKey(JComponent jc, String helpKey) {
    	if (helpKey != null) {
	        // WHEN_ANCESTOR_OF_FOCUSED_COMPONENT lets Help and F1 fire while focus is on jc or
	        // anything inside it; both strokes share one action.
	        InputMap inputMap = jc.getInputMap(JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT);
	        inputMap.put(HELP_KEY_STROKE, ACTION_KEY);
	        inputMap.put(F1_KEY_STROKE, ACTION_KEY);
	        jc.getActionMap().put(ACTION_KEY, new AbstractAction() {
				@Override
				public void actionPerformed(ActionEvent e) {
					openHelp(helpKey);
				}
			});
	    }
    }

    public void openHelp(String helpKey) {
    	if (helpKey == null) return;
    	// Full http(s) URLs skip the map lookup, which lets callers pass external links through
    	// the same path.
    	if (helpKey.startsWith("http://") || helpKey.startsWith("https://")) {
    		try {
    			Util.showUrl(new URI(helpKey).toURL());
    		} catch (MalformedURLException | URISyntaxException e1) {
    			throw new RuntimeException(e1);
    		}
    	} else {
    		try {
    			Util.showUrl(new URI(resolveHelpUrl(helpKey)).toURL());
    		} catch (MalformedURLException | URISyntaxException e1) {
    			throw new RuntimeException(e1);
    		}
    	}
    }
    
    public String resolveHelpUrl(String helpKey) {
        // Throws for every key when no help.xml was loaded, and throws for keys missing from the
        // map. For example, baseUrl "base/" and mapping "guide.html" under a dark look and feel
        // give "base/guide.html?dark".
        if (helpUrls.isEmpty()) throw new RuntimeException("Help ID " + helpKey + " not found because map is empty");
        String url = helpUrls.get(helpKey);
        if (url != null) {
            String theme = "?" + (LafHelper.isDarkLaf() ? "dark" : "light");
            return baseUrl + url + theme;
        } else {
            throw new RuntimeException("Help ID " + helpKey + " not found");
        }
   }
}
