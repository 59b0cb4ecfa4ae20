/*
 * Shows an error window after a connection fails, with an icon beside HTML text that names the
 * target and lists points to check. The static show helper builds the dialog and displays it in
 * one call. The message is stored before initialize, and createContent formats it into the text.
 * The cancel button is hidden once the layout is built, leaving a single button.
 */
package com.zendeno.frontend;

import com.welneria.framework.gui.ConfirmDialog;
import com.welneria.framework.gui.HtmlLabel;

import java.awt.Window;

import javax.swing.Icon;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;

import net.miginfocom.swing.MigLayout;

public class ConnectionErrorDialog extends ConfirmDialog {
    /**
     * Loaded once for the class and shared by every instance.
     */
    private static final Icon ERROR_ICON = Dialogs.getIcon("connection_problem_48.png");

    private String message;

    public static void show(String message, Window owner) {
        new ConnectionErrorDialog(owner, message).setVisible(true);
    }

    public ConnectionErrorDialog(Window owner, String message) {
        super(owner);
        // Assigned before initialize is called, because createContent reads this field when it
        // builds the text.
        this.message = message;
        initialize();
    }

    @Override
    protected String createTitle() {
        return Messages2.getString("connection.error.title");
    }

    @Override
    protected JComponent createContent() {
        // Two columns: the icon, a paragraph gap, then a text column that takes any extra width.
        JPanel panel = new JPanel(new MigLayout("wrap", "[]para[grow]"));
        panel.add(new JLabel(ERROR_ICON), "aligny top");
        // The message replaces {0} and is shown in bold. The link's href is a help topic key
        // rather than a web address, and it is handed to the hyperlink listener from Dialogs.
        HtmlLabel htmlLabel = new HtmlLabel(
                Messages2.getFormat("connection.failure",
                        "Could not connect to <b>{0}</b>." +
                                "<p>This can have several different reasons that are explained in detail " +
                                "in the <a href=\"zendeno.advancedConfig.troubleShooting\">documentation</a>.</p>" +
                                "<p>Check the following points in this order:</p>" +
                                "<ul>" +
                                "<li>Has the JVM been started with the <tt>-agentpath</tt> <b>VM parameter</b>? There must be lines prefixed with <tt>ZendeNo&gt;</tt> in the stderr output.</li>" +
                                "<li>Is the <b>communication port</b> configured correctly in the session settings? This is a port that is only used by ZendeNo and configured with the <tt>-agentpath</tt> VM parameter.</li>" +
                                "<li>Is there a <b>firewall</b> in between the local machine and the remote machine that blocks the configured port? There can be firewalls for outgoing connections, for incoming connections or firewalls in routers.</li>" +
                                "</ul>").format(message)
        );
        htmlLabel.addHyperlinkListener(Dialogs.getHyperlinkListener());
        panel.add(htmlLabel);
        return panel;
    }

    @Override
    protected void buildLayout() {
        super.buildLayout();
        // Runs after super.buildLayout, once the buttons exist, so the cancel button can be hidden
        // and only the confirm button remains.
        getCancelButton().setVisible(false);
    }

    @Override
    protected int getBaseWidth() {
        return 500;
    }

    @Override
    protected int getBaseHeight() {
        return -1;
    }
}
