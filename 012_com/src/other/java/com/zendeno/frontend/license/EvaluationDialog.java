/*
 * Modal dialog for an unlicensed copy, offering to enter a key, keep evaluating, or open help. The
 * constructor first builds the three buttons, then lays out the content: a message, a stretching
 * spacer and the button bar. It then wires the listeners, because the layout and the listeners
 * both use the buttons. Evaluate, closing the window, and a key dialog that was not canceled each
 * hide the dialog. The message shows the remaining evaluation days from the license held by the
 * application services singleton.
 */
package com.zendeno.frontend.license;

import com.app.core.PlatformInfo;
import com.app.ui.ActionButton;
import com.app.ui.BaseDialog;
import com.app.ui.ButtonUtils;
import com.zendeno.frontend.FrontendApplication;
import com.zendeno.frontend.FrontendContext;
import com.zendeno.frontend.settings.AppServices;

import java.awt.Component;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingConstants;

public class EvaluationDialog
    extends BaseDialog
    implements ActionListener
{
    /**
     * Fixed size reported through the preferred width and height overrides; the dialog is also
     * made non-resizable.
     */
    private static final int WIDTH = 400;
    private static final int HEIGHT = 320;
    private static final Icon LICENSE_ICON = FrontendApplication.loadImageIcon("license_32.png");
    private static final Icon EVAL_ICON = FrontendApplication.loadImageIcon("eval_32.png");
    private static final Icon HELP_ICON = FrontendApplication.loadImageIcon("help_32.png");
    private static final String HELP_TOPIC_KEY = "zendeno.order";

    /**
     * Kept for the about action that backs the purchase link in the message panel.
     */
    private FrontendContext context;
    private JButton enterKeyButton;
    private JButton evaluateButton;
    private JButton helpButton;

    @Override
    public void actionPerformed(ActionEvent e)
    {
        Object source = e.getSource();
        // The key dialog is shown with this dialog as its owner; if it reports a cancel, this
        // dialog stays visible so the user can choose again.
        if (source == enterKeyButton) {
            LicenseKeyDialog dialog = new LicenseKeyDialog();
            dialog.showDialog(this);
            if (!dialog.isCanceled())
                setVisible(false);
        }
        else if (source == evaluateButton)
            setVisible(false);
    }

    public EvaluationDialog(FrontendContext context)
    {
        super(context.getParentFrame());
        this.context = context;
        // createButtons must run first: initDialog2 places the buttons in the button bar, and
        // addListeners registers on them.
        createButtons();
        initDialog2();
        addListeners();
    }

    @Override
    protected int getPreferredWidth()
    {
        return WIDTH;
    }

    @Override
    protected int getPreferredHeight()
    {
        return HEIGHT;
    }

    private void createButtons()
    {
        enterKeyButton = new JButton("Enter Key", LICENSE_ICON);
        enterKeyButton.setVerticalTextPosition(SwingConstants.BOTTOM);
        enterKeyButton.setHorizontalTextPosition(SwingConstants.CENTER);
        enterKeyButton.setFocusPainted(false);
        ButtonUtils.applyAlloyIcons(enterKeyButton);

        evaluateButton = new JButton("Evaluate", EVAL_ICON);
        evaluateButton.setVerticalTextPosition(SwingConstants.BOTTOM);
        evaluateButton.setHorizontalTextPosition(SwingConstants.CENTER);
        evaluateButton.setFocusPainted(false);
        ButtonUtils.applyAlloyIcons(evaluateButton);

        helpButton = new JButton("Help", HELP_ICON);
        helpButton.setVerticalTextPosition(SwingConstants.BOTTOM);
        helpButton.setHorizontalTextPosition(SwingConstants.CENTER);
        helpButton.setFocusPainted(false);
        FrontendApplication.enableHelpOnButton(helpButton, HELP_TOPIC_KEY);
    }

    private void initDialog2()
    {
        setModal(true);
        setBounds(getCenteredBounds());
        setResizable(false);
        setTitle("Evaluation Version");
        FrontendApplication.enableHelpKey(getRootPane(), HELP_TOPIC_KEY);

        JPanel panel = (JPanel)getContentPane();
        // The Aqua look and feel gets an 11-pixel bottom margin instead of 5.
        panel.setBorder(BorderFactory.createEmptyBorder(5, 5, PlatformInfo.isAquaLookAndFeel() ? 11 : 5, 5));
        panel.setLayout(new GridBagLayout());

        GridBagConstraints c = new GridBagConstraints();
        c.gridx = 0;
        c.gridy = 0;
        c.anchor = GridBagConstraints.NORTHWEST;
        panel.add(createMessagePanel(), c);

        c.gridy = 1;
        c.weightx = c.weighty = 1;
        c.fill = GridBagConstraints.BOTH;
        // This empty panel takes all extra weight in both directions, keeping the message at the
        // top and the button bar at the bottom.
        panel.add(new JPanel(), c);

        c.gridy = 2;
        c.weighty = 0;
        c.fill = GridBagConstraints.HORIZONTAL;
        panel.add(createButtonBar(), c);
    }

    private void addListeners()
    {
        // With closing disabled, the window listener below decides what closing does: it only
        // hides the dialog, as Evaluate does.
        setDefaultCloseOperation(DO_NOTHING_ON_CLOSE);

        evaluateButton.addActionListener(this);
        enterKeyButton.addActionListener(this);
        helpButton.addActionListener(this);

        addWindowListener(new WindowAdapter()
        {
            @Override
            public void windowClosing(WindowEvent e)
            {
                setVisible(false);
            }
        });
    }

    private JPanel createMessagePanel()
    {
        LicenseServerMonitor licenseServerMonitor = AppServices.getInstance().getLicense();

        JPanel panel = new JPanel(new GridBagLayout());
        GridBagConstraints c = new GridBagConstraints();
        c.gridx = 0;
        // RELATIVE places each added component below the previous one in column 0, so one
        // constraints object serves every row.
        c.gridy = GridBagConstraints.RELATIVE;
        c.anchor = GridBagConstraints.NORTHWEST;

        panel.add(new JLabel("This copy of ZendeNo is unlicensed."), c);
        // Single-space labels act as blank lines between paragraphs.
        panel.add(new JLabel(" "), c);
        panel.add(new JLabel("You may evaluate ZendeNo for a limited period of time, after"), c);
        panel.add(new JLabel("which you are required to purchase a license or delete"), c);
        panel.add(new JLabel("ZendeNo from your storage media."), c);
        panel.add(new JLabel(" "), c);
        // Each horizontal box joins plain labels with a clickable ActionButton so that a link sits
        // inside one line of text.
        Box purchaseBox = Box.createHorizontalBox();
        purchaseBox.add(new JLabel("To purchase ZendeNo, please visit "));
        purchaseBox.add(new ActionButton("www.vendor.example", context.getAboutAction()));
        purchaseBox.add(new JLabel("."));
        panel.add(purchaseBox, c);
        panel.add(new JLabel("If you are not able to evaluate ZendeNo during the evaluation"), c);
        Box salesBox = Box.createHorizontalBox();
        salesBox.add(new JLabel("period, please write to "));
        salesBox.add(new ActionButton(FrontendApplication.getSalesEmail(), new AbstractAction()
        {
            @Override
            public void actionPerformed(ActionEvent e)
            {
                // Clicking the sales address runs the application's evaluation key request instead
                // of opening the address directly.
                FrontendApplication.getInstance().sendEvaluationKeyRequest();
            }
        }));
        salesBox.add(new JLabel(" for"));
        panel.add(salesBox, c);
        panel.add(new JLabel("obtaining a new evaluation key."), c);
        panel.add(new JLabel(" "), c);
        // Remaining days are read once, when the panel is built, so the text does not change while
        // the dialog stays open.
        panel.add(new JLabel("You have " + licenseServerMonitor.getRemainingDays() + " days remaining for your evaluation."), c);

        return panel;
    }

    private Box createButtonBar()
    {
        Component components[] = {
            enterKeyButton,
            evaluateButton,
            Box.createHorizontalGlue(),
            helpButton
        };
        // The glue between Evaluate and Help pushes Help to the far edge of the bar.
        return ButtonUtils.horizontalBox(components, 0);
    }
}
