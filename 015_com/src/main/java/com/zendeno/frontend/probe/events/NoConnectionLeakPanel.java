/*
 * Centered panel stating that no JDBC connection leak was found. It shows the open-duration
 * threshold through OpenConnectionsView.appendOpenDuration, so its text names the same duration as
 * the open connections view's description.
 */
package com.zendeno.frontend.probe.events;

import com.welneria.framework.gui.EditorUiUtils;
import com.zendeno.frontend.DialogUtil;

import javax.swing.Icon;
import javax.swing.JLabel;
import javax.swing.JPanel;

import net.miginfocom.swing.MigLayout;

public class NoConnectionLeakPanel extends JPanel {
    private static final Icon okIcon = DialogUtil.getIcon("ok_32.png");

    public NoConnectionLeakPanel() {
        // A single column centered by push gaps on both sides; three rows pushed to the vertical
        // middle, separated by a paragraph gap and then an unrelated gap.
        setLayout(new MigLayout("wrap, fill", "push[]push", "push[]para[]unrel[]push"));
        setBackground(EditorUiUtils.getContentBackground());

        // "split" keeps the icon and the emphasized title together in one cell of the first row.
        add(new JLabel(okIcon), "split, gapright 12, alignx 50%");
        add(EditorUiUtils.emphasize(new JLabel("No JDBC connection leak detected")),
                "alignx 50%, wrap");
        StringBuilder text = new StringBuilder();
        text.append("ZendeNo is now looking for virtual JDBC connections that "
                + "have been open for more than ");
        OpenConnectionsView.appendOpenDuration(text);
        text.append(".");
        add(new JLabel(text.toString()), "alignx 50%");
        add(new JLabel("Currently, no such connections have been detected, so you do not have a JDBC connection leak."),
                "alignx 50%");
    }
}
