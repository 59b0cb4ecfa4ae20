/*
 * Shows a modal notice while the product is unlicensed, with the remaining evaluation days and two
 * choices. Choosing to enter a key opens LicenseApp and hides this dialog unless key entry was
 * canceled. Choosing to evaluate, or closing the window, just hides it. Links in the message are
 * dispatched by their href text to the homepage or the sales page.
 */
package com.zendeno.frontend.license;

import com.welneria.framework.gui.BaseDialog;
import com.welneria.framework.gui.BoxFactory;
import com.welneria.framework.gui.CommonIcons;
import com.welneria.framework.gui.HtmlLabel;
import com.install4j.api.Util;
import com.zendeno.config.ConfigManager;
import com.zendeno.config.ProductLicenseSettings;
import com.zendeno.frontend.FrontendApplication;
import com.zendeno.frontend.ui.Messages;
import com.zendeno.frontend.windows.FrontendWindow;

import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.Box;
import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.event.HyperlinkEvent;

import net.miginfocom.swing.MigLayout;

public class EvaluationDialog extends BaseDialog implements ActionListener {
  private HtmlLabel nagLabel;
  private JButton enterKeyButton;
  private JButton evaluateButton;

  /**
   * The order matters: layoutDialog adds and packs the components that createComponents built, and
   * bindListeners attaches to them, so swapping the calls would reach null fields.
   */
  public EvaluationDialog(FrontendWindow window) {
    super(window.getFrame());
    createComponents();
    layoutDialog();
    bindListeners();
  }

  public void actionPerformed(ActionEvent e) {
    Object source = e.getSource();
    if (source == enterKeyButton) {
      // isCanceled is read as soon as showDialog returns, so this dialog stays open when key entry
      // is canceled and the user can still choose to evaluate.
      LicenseApp app = new LicenseApp();
      app.showDialog(EvaluationDialog.this);
      if (!app.isCanceled()) {
        setVisible(false);
      }
    }
    else if (source == evaluateButton) {
      setVisible(false);
    }
  }

  protected int getDefaultWidth() {
    return -1;
  }

  protected int getDefaultHeight() {
    return -1;
  }

  private void createComponents() {
    ProductLicenseSettings licenseSettings = ConfigManager.getInstance().getLicenseSettings();
    // {0} fills the support mail link and {1} the remaining days from the license settings; the
    // count is read once here and does not change while the dialog is open.
    nagLabel = new HtmlLabel(Messages.getHtml(
      "license.nag.info",
      "<b>This copy of ZendeNo is unlicensed.</b>" +
      "<p>You may evaluate ZendeNo for a limited period of time, after which you are required to purchase a license or delete ZendeNo from your storage media.</p>" +
      "<p>To purchase ZendeNo, please visit <a href=\"www.vendor.example\">www.vendor.example</a>.</p>" +
      "<p>If you are not able to evaluate ZendeNo during the evaluation period, please write to <a href=\"{0}\">{0}</a> for obtaining a new evaluation key.</p>" +
      "<p>You have <b><font color=\"red\">{1}</font></b> days remaining for your evaluation.</p>")
      .format("sales@vendor.example", Integer.valueOf(licenseSettings.getRemainingDays())));
    enterKeyButton = new JButton(Messages.get("enter.key.action"), CommonIcons.ENTER_KEY);
    // Both buttons put their text centered below the icon.
    enterKeyButton.setVerticalTextPosition(JButton.BOTTOM);
    enterKeyButton.setHorizontalTextPosition(JButton.CENTER);
    enterKeyButton.putClientProperty("buttonSpacerWidth", 5);
    evaluateButton = new JButton(Messages.get("evaluate.action"), CommonIcons.EVALUATE);
    evaluateButton.setVerticalTextPosition(JButton.BOTTOM);
    evaluateButton.setHorizontalTextPosition(JButton.CENTER);
  }

  private void layoutDialog() {
    setModal(true);
    setTitle(Messages.get("evaluation.version.title"));
    JPanel contentPane = (JPanel) getContentPane();
    // The panel is at most 400 pixels wide with one component per row, and a paragraph gap
    // separates the growing message row from the button row.
    contentPane.setLayout(new MigLayout("wmax 400, wrap", "[grow]", "[grow]para[]"));

    contentPane.add(nagLabel, "grow");
    contentPane.add(createButtonBar(), "growx");

    pack();
    setBounds(getDefaultBounds());
  }

  private void bindListeners() {
    // Closing the window does not dispose the dialog; the window listener below hides it, the same
    // as choosing to evaluate.
    setDefaultCloseOperation(DO_NOTHING_ON_CLOSE);
    evaluateButton.addActionListener(this);
    enterKeyButton.addActionListener(this);
    nagLabel.addHyperlinkListener(
      e -> {
        if (e.getEventType() == HyperlinkEvent.EventType.ACTIVATED) {
          String description = e.getDescription();
          // Links are matched by their literal href text, so the hrefs in the message and these
          // comparisons must stay identical; any other link is ignored.
          if (description.equals("www.vendor.example")) {
            Util.showUrl(FrontendApplication.homepageUrl);
          }
          else if (description.equals("sales@vendor.example")) {
            FrontendApplication.getInstance().openSalesPage();
          }
        }
      });

    addWindowListener(
      new WindowAdapter() {
        public void windowClosing(WindowEvent e) {
          setVisible(false);
        }
      });
  }

  private Box createButtonBar() {
    // Glue on both sides centers the two buttons horizontally.
    return BoxFactory.createBox(
      new Component[]{
      Box.createHorizontalGlue(),
      enterKeyButton,
      evaluateButton,
      Box.createHorizontalGlue()
    }, 0);
  }
}
