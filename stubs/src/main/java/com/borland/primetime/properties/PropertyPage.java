// Stand-in for the JBuilder OpenTools API, which only the JBuilder host supplies.
package com.borland.primetime.properties;

import com.borland.primetime.help.HelpTopic;

import java.awt.LayoutManager;

import javax.swing.JPanel;

/**
 * A page of the IDE's settings dialog; the dialog reads the properties into the page when it opens
 * and writes them back when it is confirmed.
 */
public abstract class PropertyPage extends JPanel {

    public PropertyPage(LayoutManager layout) {
        super(layout);
    }

    public abstract void writeProperties();

    public abstract void readProperties();

    public abstract HelpTopic getHelpTopic();
}
