/*
 * Help content viewer UI that routes clicked links to actions registered in CustomHelpBroker's
 * shared static action map. When no matching action is registered, links are followed inside the
 * viewer as usual. Swing's UIDefaults lookup reaches the createUI factory once the broker
 * registers this class under HelpContentViewerUI.
 */
package com.welneria.framework.gui;

import java.awt.event.ActionEvent;
import java.net.URL;

import javax.help.JHelpContentViewer;
import javax.help.plaf.basic.BasicContentViewerUI;
import javax.swing.Action;
import javax.swing.JComponent;

public class CustomHelpBroker$MyContentViewerUI extends BasicContentViewerUI
{
    private static final String javadocHost = "$javadoc$";
    
    public static javax.swing.plaf.ComponentUI createUI(JComponent x) {
        return new CustomHelpBroker$MyContentViewerUI((JHelpContentViewer)x);
    }
    
    private CustomHelpBroker$MyContentViewerUI(JHelpContentViewer jc) {
        super(jc);
    }
    
    protected void linkActivated(URL u) {
        String protocol = u.getProtocol().toLowerCase();
        String host = u.getHost();
        String path = u.getPath();
        
        // The cases are checked in order. An http link whose host is exactly "$javadoc$" passes
        // its path to the JAVADOC action. Any other http link passes its full URL to EXTERNAL, and
        // a mailto link passes getPath to MAILTO. Anything else, including a scheme whose action
        // is absent, falls back to normal navigation. Only the protocol is lowercased before
        // comparing; the host must match case exactly.
        if((protocol.equals("http") && host.equals(javadocHost))&&com.welneria.framework.gui.CustomHelpBroker.actionMap.containsKey(com.welneria.framework.gui.CustomHelpBroker.JAVADOC))
        {
            Action a = (Action)com.welneria.framework.gui.CustomHelpBroker.actionMap.get(com.welneria.framework.gui.CustomHelpBroker.JAVADOC);
            a.actionPerformed(new ActionEvent(this, 0, path));
        }
        else if(protocol.equals("http")&&com.welneria.framework.gui.CustomHelpBroker.actionMap.containsKey(com.welneria.framework.gui.CustomHelpBroker.EXTERNAL ))
        {
            Action a = (Action)com.welneria.framework.gui.CustomHelpBroker.actionMap.get(com.welneria.framework.gui.CustomHelpBroker.EXTERNAL);
            a.actionPerformed(new ActionEvent(this, 0, u.toExternalForm()));
        }
        else if(protocol.equals("mailto")&&com.welneria.framework.gui.CustomHelpBroker.actionMap.containsKey(com.welneria.framework.gui.CustomHelpBroker.MAILTO))
        {
            Action a = (Action)com.welneria.framework.gui.CustomHelpBroker.actionMap.get(com.welneria.framework.gui.CustomHelpBroker.MAILTO);
            a.actionPerformed(new ActionEvent(this, 0, u.getPath()));
        }
        else
        {
            super.linkActivated(u);
        }
    }
}
