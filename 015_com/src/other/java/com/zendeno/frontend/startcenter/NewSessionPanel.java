/*
 * Start-center page for creating a session. One titled group holds the manual new-session button
 * and another holds the three integration wizard buttons, each wired to an action supplied by the
 * main frame. A hint link at the bottom switches the start center to quick attach. The buttons
 * must exist before buildLayout runs, since sizing and grouping read them. Choosing the
 * application-server item in the quick-start list clicks the first wizard button on the user's
 * behalf.
 */
package com.zendeno.frontend.startcenter;

import com.welneria.framework.gui.EditorUiUtils;
import com.welneria.framework.gui.HtmlLabel;
import com.welneria.framework.gui.MultiLineLabel;
import com.welneria.framework.util.TextUtils;
import com.zendeno.frontend.frame.MainFrame;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;
import javax.swing.event.HyperlinkEvent;

import net.miginfocom.swing.MigLayout;

public class NewSessionPanel extends SessionPanel {
    public static final String NEW_SESSION_NAME = "newSession";
    public static final String TITLE = "<html><center>New<br>Session";
    private JButton manualButton;
    private JButton wizardButton1;
    private JButton wizardButton2;
    private JButton wizardButton3;
    private StartCenter navigator;

    public NewSessionPanel(MainFrame mainFrame, StartCenter startCenter) {
        super(mainFrame, startCenter);
        // The start center is also kept in this field because the hint link calls its
        // showQuickAttach.
        this.navigator = startCenter;
        buildButtons();
        buildLayout();
    }

    @Override
    public String getTitle() {
        return TITLE;
    }

    private void buildButtons() {
        MainFrame context = getContext();
        this.manualButton = createButton(context.getNewSessionAction());
        this.manualButton.setName(NEW_SESSION_NAME);
        this.wizardButton1 = createButton(context.getServerIntegrationAction());
        this.wizardButton2 = createButton(context.getRemoteIntegrationAction());
        this.wizardButton3 = createButton(context.getIdeIntegrationAction());
    }

    private void buildLayout() {
        setLayout(new MigLayout("wrap", "[grow, fill]", "[][]"));
        // The manual button takes the second wizard button's preferred size as both its preferred
        // and its minimum size.
        sizeButton(this.manualButton);
        add(createWizardGroup("Manual Configuration", Collections.singletonList(this.manualButton), "For launching applications with a main class, web start profiling and for manual configuration of a remotely started application."));
        add(createWizardGroup("Integration wizards", Arrays.asList(this.wizardButton1, this.wizardButton2, this.wizardButton3), "Invokes one of ZendeNo's integrations server wizards that lead you step by step to a complete integration of any supported product."));
        // An empty panel with push takes up the free space, which keeps the hint label at the
        // bottom.
        add(new JPanel(), "push");
        HtmlLabel hintLabel = new HtmlLabel("If you use the <a href=\"attach\">quick attach feature</a>, you can save a persistent session configuration while closing the profiling session.");
        hintLabel.addHyperlinkListener(hyperlinkEvent -> {
            // Only an activated link whose href is "attach" switches to quick attach; other event
            // types, such as hovering over the link, are ignored.
            if (hyperlinkEvent.getEventType() == HyperlinkEvent.EventType.ACTIVATED && hyperlinkEvent.getDescription().equals("attach")) {
                this.navigator.showQuickAttach();
            }
        });
        add(hintLabel, "gapbottom unrel, gapleft 3");
    }

    private void sizeButton(JButton jButton) {
        jButton.setPreferredSize(this.wizardButton2.getPreferredSize());
        jButton.setMinimumSize(this.wizardButton2.getPreferredSize());
    }

    private JPanel createWizardGroup(String str, List<JButton> list, String str2) {
        JPanel panel = EditorUiUtils.createTitledPanel(str);
        // The layout gets one row constraint per button; for example, three buttons give "[][][]".
        panel.setLayout(new MigLayout("insets 0", "[][grow]", TextUtils.repeat((CharSequence) "[]", list.size())));
        // The description skips column 0 and spans all rows of column 1, so it sits beside the
        // stack of buttons.
        panel.add(new MultiLineLabel(str2), "skip, gapleft 3, growx, spany, align center");
        int i = 0;
        for (JButton jButton : list) {
            // Button i goes in column 0, row i, and the sgx group gives all these buttons the same
            // width.
            panel.add(jButton, "sgx buttons, cell 0 " + i);
            i++;
        }
        return panel;
    }

    @Override
    public StartCenterResult getType() {
        return StartCenterResult.TYPE_NONE;
    }

    @Override
    public void onItemSelected(StartType item) {
        super.onItemSelected(item);
        if (item == StartType.APPSERVER) {
            // The click on the first wizard button, which holds the server integration action, is
            // queued with invokeLater so it runs after the current event.
            SwingUtilities.invokeLater(() -> this.wizardButton1.doClick());
        }
    }

    @Override
    public boolean isNavigable() {
        return false;
    }
}
