/*
 * Shows the notice that a new major version exists, as three icon-and-text rows in a two-column
 * layout, with a checkbox beside the buttons that asks to stop showing this notice. It builds its
 * pieces through hooks of AbstractDialog: createButtons makes the checkbox, addButtonPanelExtras
 * places it, getScaledSavedBounds supplies the content and buildLayout finishes the window. The
 * two links in the rows are built from the upgrade base URL that Dialogs provides. After the
 * dialog closes, UpdateManager reads getCredentials to decide whether to mute the notice.
 */
package com.welneria.framework.update;

import com.welneria.framework.Dialogs;
import com.welneria.framework.gui.CommonIcons;
import com.welneria.framework.gui.AbstractDialog;
import com.welneria.framework.gui.HtmlLabel;
import com.welneria.framework.gui.Messages2;

import java.awt.Window;

import javax.swing.Icon;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;

import net.miginfocom.swing.MigLayout;

@SuppressWarnings("serial")
public class MajorUpgradeDialog extends AbstractDialog
{
  private static Icon majorIcon = CommonIcons.loadCommonIcon("major_available_32.png");
  private static Icon upgradeIcon = CommonIcons.loadCommonIcon("major_upgrade_support_32.png");
  private static Icon keyIcon = CommonIcons.licenseIcon;

  private JCheckBox muteCheckBox;

  /**
   * initialize2 is inherited and runs the base dialog setup, so the overridden hooks below are
   * called from inside this constructor.
   */
  public MajorUpgradeDialog(Window owner)
  {
    super(owner);
    initialize2();
  }

  /**
   * True when the mute checkbox is ticked; UpdateManager reads it after setVisible returns and
   * then mutes the current major version.
   */
  public boolean getCredentials()
  {
    return muteCheckBox.isSelected();
  }

  @Override
  protected int getBaseWidth()
  {
    return -1;
  }

  @Override
  protected int getBaseHeight()
  {
    return -1;
  }

  @Override
  protected String createTitle()
  {
    return Messages2.getString("major.update.available.title");
  }

  /**
   * Builds the dialog's content panel; "wrap" with two column specs ends a row after every second
   * component, so each addNoticeRow call makes one row.
   */
  @Override
  protected JComponent getScaledSavedBounds()
  {
    JPanel panel = new JPanel(new MigLayout("insets 0, wrap", "[]para[grow]"));

    String whatsNewUrl = buildUpgradeUrl("whatsNew");
    String msg = "A new major version is available, please have a look at the <a href=\"{0}\">new features</a> that were added.";
    // The {0} placeholder in the features text is filled with the "whatsNew" link.
    addNoticeRow(panel, majorIcon, Messages2.buildHtml("major.upgrade.notice.features", msg).format(whatsNewUrl));

    String msg2 = "To support current operating system releases and current Java versions, it is recommended to use the latest release.";
    addNoticeRow(panel, upgradeIcon, Messages2.getHtml("major.upgrade.notice.support", msg2));

    String upgradeUrl = buildUpgradeUrl("upgrade");
    String orderUrl = buildUpgradeUrl("order");
    String msg3 = "You can <a href=\"{0}\">upgrade your key online</a> if you are eligible for a free upgrade or <a href=\"{1}\">order an upgrade</a>.";
    // format fills {0} with upgradeUrl and {1} with orderUrl, in argument order.
    addNoticeRow(panel, keyIcon, Messages2.buildHtml("major.upgrade.notice.key", msg3).format(upgradeUrl, orderUrl));

    return panel;
  }

  /**
   * The icon is top-aligned so that it stays level with the first line of multi-line text; both
   * cells share the same gaps so they line up vertically.
   */
  private void addNoticeRow(JPanel panel, Icon icon, String msg)
  {
    String con = "gaptop unrel, gapbottom para";
    panel.add(new JLabel(icon), "aligny top, " + con);
    // The fixed width of 350 makes the HTML text wrap rather than widen the dialog.
    panel.add(new HtmlLabel(msg), "grow, "+con+", w 350");
  }

  /**
   * The base URL must already carry a query string, since the target is appended with '&'; for
   * "order" the result is the base followed by "&target=order".
   */
  private String buildUpgradeUrl(String target)
  {
    return Dialogs.getInstance().getUpgradeBaseUrl() + "&target=" + target;
  }

  @Override
  protected void addButtonPanelExtras(JPanel panel)
  {
    super.addButtonPanelExtras(panel);
    // muteCheckBox must already have been created by createButtons before this runs, or a null
    // component would be added.
    panel.add(muteCheckBox, "tag left");
  }
  
  @Override
  protected void createButtons()
  {
    super.createButtons();
    muteCheckBox = new JCheckBox(Messages2.getString("major.update.mute.message.label"));
  }
  
  @Override
  protected void buildLayout()
  {
    // Hides the cancel button, so the dialog is closed only through its remaining buttons, then
    // packs to the content before applying computeBounds.
    super.buildLayout();
    getCancelButton().setVisible(false);
    pack();
    setBounds(computeBounds());
  }
}
