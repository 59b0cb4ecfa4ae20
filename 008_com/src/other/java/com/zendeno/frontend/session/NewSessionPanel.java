/*
 * Start-center tab with two titled groups of buttons, each button built from one of the frontend's
 * actions through StartPage.createButton. The constructor must create the buttons before laying
 * them out, because layoutComponents sizes and places the existing fields. isOpenEnabled is not
 * overridden, so this page reports its open state as false.
 */
package com.zendeno.frontend.session;

import com.welneria.framework.util.StringUtils;
import com.zendeno.frontend.window.BaseWindow;
import com.welneria.framework.gui.SwingLafUtils;
import com.welneria.framework.gui.MultiLineLabel;

import java.awt.event.ActionListener;
import java.util.Arrays;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JPanel;

import net.miginfocom.swing.MigLayout;

public class NewSessionPanel extends StartPage {
    private JButton newSessionButton;
    private JButton localAttachButton;
    private JButton serverButton;
    private JButton remoteButton;
    private JButton appletButton;

    public NewSessionPanel(BaseWindow frontend, ActionListener listener) {
        super(frontend, listener);
        createButtons();
        layoutComponents();
    }

    private void createButtons() {
        BaseWindow frontend = getFrontend();
        newSessionButton  = createButton(frontend.getSaveActions());
        localAttachButton = createButton(frontend.getFileActions());
        serverButton      = createButton(frontend.getEditActions());
        remoteButton      = createButton(frontend.getSessionActions());
        appletButton      = createButton(frontend.getAppletAction());
    }

    private void layoutComponents() {
        setLayout(new MigLayout("wrap", "[grow, fill]", "[][]"));

        // Copies remoteButton's preferred size onto the first two buttons as both their preferred
        // and minimum size, so the manual-configuration buttons match the wizard buttons.
        matchButtonSize(newSessionButton);
        matchButtonSize(localAttachButton);

        String text = "For attaching to local JVMs, launching applications with a main class, web start profiling and for manual configuration of a remotely started application.";

        add(createGroupPanel("Manual Configuration", Arrays.asList(newSessionButton, localAttachButton), text));

        text = "Invokes one of ZendeNo's integrations server wizards that lead you step by " +
                "step to a complete integration of any supported product.";

        add(createGroupPanel("Integration wizards", Arrays.asList(serverButton, remoteButton, appletButton), text));
    }

    private void matchButtonSize(JButton button) {
        button.setPreferredSize(remoteButton.getPreferredSize());
        button.setMinimumSize(remoteButton.getPreferredSize());
    }

    private JPanel createGroupPanel(String title, List<JButton> buttons, String text) {
        JPanel panel = SwingLafUtils.createTitledPanel(title);
        // There is one row per button, so three buttons give the row constraints "[][][]". The
        // text label skips column 0 and spans every row of column 1.
        panel.setLayout(new MigLayout("insets 0", "[][grow]", StringUtils.repeat("[]", buttons.size())));

        MultiLineLabel textArea = new MultiLineLabel(text);
        panel.add(textArea, "skip, gapleft 10, growx, spany, align center");

        int index = 0;
        for (JButton button : buttons) {
            // Button i goes to column 0, row i; the "sgx buttons" size group gives all buttons in
            // this panel one shared width.
            panel.add(button, "sgx buttons, cell 0 " + index++);
        }

        return panel;
    }
}
