/*
 * Panel shown when a leak recording has found no leaks. It centers an icon with an emphasized
 * header, the notice naming the leak threshold and a closing message.
 */
package com.zendeno.frontend.connectionleaks.view;

import com.welneria.framework.gui.SwingLafUtils;
import com.welneria.framework.gui.SwingUtils;
import com.zendeno.frontend.DialogUtil;
import com.zendeno.frontend.probes2.ProbeMessages;

import javax.swing.Icon;
import javax.swing.JLabel;
import javax.swing.JPanel;

import net.miginfocom.swing.MigLayout;

public class EmptyLeaksPanel extends JPanel {
    private static final Icon noLeaksIcon = DialogUtil.loadIcon("ok_32.png");

    public EmptyLeaksPanel() {
        // The push gaps on both sides of the single column and above and below the rows center the
        // content; split puts the icon and the header on the first row.
        setLayout(new MigLayout("wrap, fill", "push[]push", "push[]para[]unrel[]push"));
        setBackground(SwingUtils.getControlBackgroundColor());
        add(new JLabel(noLeaksIcon), "split, gapright 12, alignx 50%");
        add(SwingLafUtils.emphasize(new JLabel(ProbeMessages.getString("no.connection.leak.detected.header.label"))), "alignx 50%, wrap");
        add(new JLabel(ProbeMessages.getString("leak.recording.notice.label", new Object[]{OpenConnectionsView.getResolutionText()})), "alignx 50%");
        add(new JLabel(ProbeMessages.getString("no.connection.leak.detected.label")), "alignx 50%");
    }
}
