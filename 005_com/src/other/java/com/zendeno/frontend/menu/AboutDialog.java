package com.zendeno.frontend.menu;

import com.zendeno.frontend.FrontendMessages;

import com.welneria.framework.gui.AbstractDialog;
import com.welneria.framework.gui.CroppedIcon;
import com.welneria.framework.gui.HyperlinkButton;
import com.welneria.framework.gui.SwingUtils;
import com.welneria.framework.license.LicenseType;
import com.install4j.runtime.beans.LightOrDarkColor;
import com.zendeno.frontend.Dialogs;
import com.zendeno.frontend.FrontendApplication;
import com.zendeno.frontend.actions.ZendenoOnTheWebAction;
import com.zendeno.config.ConfigManager;
import com.zendeno.settings.ZendeNoKeySpec;

import java.awt.Color;
import java.awt.LayoutManager;
import java.awt.Window;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.Icon;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.UIManager;

import net.miginfocom.swing.MigLayout;

public class AboutDialog extends AbstractDialog {
  /**
   * Pairs the control background with a dark gray as its light and dark variants.
   */
  public static final Color BACKGROUND = new LightOrDarkColor(SwingUtils.getControlBackgroundColor(), new Color(50, 50, 50));

  private static final Icon ABOUT_ICON = Dialogs.loadIcon("about.png");

  private ZendenoOnTheWebAction companyLink;
  private ZendenoOnTheWebAction websiteLink;

  public AboutDialog(Window owner) {
    super(owner);
    initialize2();
  }

  @Override
  protected String createTitle() {
    return FrontendMessages.getMessage("about.zendeno.title");
  }

  @Override
  protected int getBaseWidth() {
    return -1;
  }

  @Override
  protected int getBaseHeight() {
    return -1;
  }

  @Override
  protected void onPreBuild() {
    super.onPreBuild();
    // getCredentials hands these actions to its hyperlink buttons, so they must exist before the
    // content is created.
    companyLink = new ZendenoOnTheWebAction(FrontendApplication.HOME_URL);
    websiteLink = new ZendenoOnTheWebAction(FrontendApplication.OVERVIEW_URL);
  }

  @Override
  protected void buildLayout() {
    super.buildLayout();
    // Only an OK button remains; the cancel button is hidden rather than removed.
    getCancelButton().setVisible(false);
  }
  
  @Override
  protected void addListeners() {
    super.addListeners();
    addWindowListener(new WindowAdapter() {
      @Override
      public void windowOpened(WindowEvent e) {
        // Moves focus to OK once the window has opened.
        getOkButton().requestFocus();
      }
    });
  }

  @Override
  protected boolean needsMinimumSizeReset() {
    return true;
  }

  @Override
  protected JPanel createHeader() {
    JPanel panel = new JPanel(new MigLayout("insets 0", "[]push[]"));
    // Splits the image into left and right halves that the layout pushes to the panel's edges;
    // with width 201 each half is 100 wide and the last column is not shown.
    int height = ABOUT_ICON.getIconHeight(), width = ABOUT_ICON.getIconWidth();
    panel.add(new JLabel(new CroppedIcon(ABOUT_ICON, 0, 0, width / 2, height)));
    panel.add(new JLabel(new CroppedIcon(ABOUT_ICON, width / 2, 0, width / 2, height)));
    return panel;
  }

  @Override
  protected Color getHeaderColor() {
    return BACKGROUND;
  }

  @Override
  protected boolean hasHeader() {
    return false;
  }

  @Override
  protected LayoutMode getLayoutMode() {
    return LayoutMode.FULL;
  }

  @Override
  protected JComponent createContent() {
    ZendeNoKeySpec probeSettings = ConfigManager.getInstance().getLicenseSettings();

    JPanel panel = new JPanel(new MigLayout("insets 0, gapy para, wrap", "[grow, fill]"));
    panel.add(getCredentials());
    panel.add(createLicenseePanel(probeSettings));
    panel.add(createLicenseKeyPanel(probeSettings));
    return panel;
  }

  private JPanel getCredentials() {
    JPanel res = new JPanel(new MigLayout("insets 0, wrap"));
    res.add(new JLabel("ZendeNo " + ConfigManager.VERSION + FrontendMessages.getMessage("build.number.0", FrontendApplication.BUILD_NUMBER)));
    // The year is the first four characters of the sys.date compiler variable, which must then be
    // at least that long; when it is absent, the @YEAR@ placeholder text is shown.
    String sysDate = ConfigManager.getCompilerVariableOr("sys.date", (String) null);
    String year;
    if (sysDate == null) {
      year = "@YEAR@";
    } else {
      year = sysDate.substring(0, 4);
    }
    res.add(new JLabel(FrontendMessages.getMessage("copyright.to.year.0", year)), "split");
    res.add(new HyperlinkButton("Example Vendor Ltd.", companyLink), "wrap");
    res.add(new JLabel(FrontendMessages.getMessage("visit.website.prefix")), "split");
    res.add(new HyperlinkButton(FrontendApplication.HOME_URL.toString(), websiteLink), "gapleft unrel, gapright unrel");
    res.add(new JLabel(FrontendMessages.getMessage("visit.website.suffix")));
    // Passes 'unknown' to getJvmInfo as its fallback and adds the running java.version property.
    String jvmLabelText = FrontendMessages.getMessage("about.jvm.info.label", Dialogs.getJvmInfo("unknown"), System.getProperty("java.version"));
    res.add(new JLabel(jvmLabelText), "gaptop unrel, newline");
    return res;
  }

  private JPanel createLicenseePanel(ZendeNoKeySpec probeSettings) {
    JPanel panel = new BorderedPanel(new MigLayout("wrap", "[]", "[]para[]"));
    // Evaluation licenses get 'evaluated by' wording; every other type gets 'licensed to'.
    panel.add(new JLabel(probeSettings.getLicenseType() == LicenseType.EVAL ? FrontendMessages.getMessage("evaluated.by.label") : FrontendMessages.getMessage("licensed.to.label")));
    panel.add(new JLabel(probeSettings.getLicensee()), "gapleft para");
    // The company line is added only when its text is not blank.
    if (probeSettings.getCompany().trim().length() > 0) {
      panel.add(new JLabel(probeSettings.getCompany()), "gapleft para");
    }
    return panel;
  }

  private JPanel createLicenseKeyPanel(ZendeNoKeySpec probeSettings) {
    JPanel panel = new BorderedPanel(new MigLayout("wrap", "[]", "[]para[]"));
    panel.add(new JLabel(probeSettings.getLicenseType() == LicenseType.EVAL ? FrontendMessages.getMessage("evaluation.key.label") : FrontendMessages.getMessage("license.key.label")));
    panel.add(new JLabel(probeSettings.getKey()), "gapleft para");
    return panel;
  }

  /**
   * Panel whose border follows the current look and feel: updateUI runs from the JPanel
   * constructor and on each look-and-feel change, and it resets the ScrollPane border each time.
   */
  private static class BorderedPanel extends JPanel {
    public BorderedPanel(LayoutManager layoutManager) {
      super(layoutManager);
    }

    @Override
    public void updateUI() {
      super.updateUI();
      setBorder(UIManager.getBorder("ScrollPane.border"));
    }
  }
}
