/*
 * Shows a persistent dialog that lists detected overhead hot spots with an explanation and a
 * checkbox. The dialog also acts as the IgnoredMethodsContext for the HotSpotListPanel it hosts,
 * reading and writing the ignored method list through the session config. Callers set the hot
 * spots, show the dialog, then read back getHotSpots and isAutoTuningDisabled. initComponents
 * creates the panel and the checkbox, and createContentPanel and setVisible use them afterwards,
 * so they rely on it having run first.
 */
package com.zendeno.frontend.views;

import com.common.gui.base.HtmlLabel;
import com.common.gui.base.BaseDialog;
import com.common.gui.base.PersistentDialog;
import com.zendeno.frontend.settings.filters.overhead.HotSpotListPanel;
import com.zendeno.frontend.settings.filters.overhead.IgnoredMethodsContext;
import com.zendeno.frontend.FrontendApplication;
import com.zendeno.frontend.config.overhead.OverheadHotSpot;
import com.zendeno.frontend.Session;

import java.util.List;

import javax.swing.Icon;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;

import net.miginfocom.swing.MigLayout;

public class OverheadHotSpotsDialog extends PersistentDialog implements IgnoredMethodsContext
{
  /**
   * Returned by getSettingsKey as the key under which this dialog's settings are persisted.
   */
  private static final String IGNORED_FILTERS_KEY = "zendeno.sessions.filters.ignored";
  public static final Icon OVERHEAD_ICON = FrontendApplication.loadIcon("excessive_overhead_32.png");

  private Session session;
  private HotSpotListPanel hotSpotList;
  private JCheckBox autoTuningCheckBox;

//---------------------------------------------------------------------------
// Constructor
//---------------------------------------------------------------------------

  public OverheadHotSpotsDialog(Session session)
  {

    // The dialog is owned by the session's owner window.
    super(session.getOwnerWindow());
    this.session = session;

    buildDialog();
  }

//---------------------------------------------------------------------------
// Public methods
//---------------------------------------------------------------------------

  public void setHotSpots(List<OverheadHotSpot> hotSpots)
  {

    // The list panel holds the hot spots; this dialog keeps no copy of its own.
    hotSpotList.setHotSpots(hotSpots);
  }

//---------------------------------------------------------------------------

  public List<OverheadHotSpot> getHotSpots()
  {

    return hotSpotList.getHotSpots();
  }

//---------------------------------------------------------------------------

  public boolean isAutoTuningDisabled()
  {

    // A selected checkbox means auto-tuning should be disabled, so the result is true when
    // checked.
    return autoTuningCheckBox.isSelected();
  }

//---------------------------------------------------------------------------
// Protected methods
//---------------------------------------------------------------------------

  @Override
  protected String getSettingsKey()
  {

    return IGNORED_FILTERS_KEY;
  }

//---------------------------------------------------------------------------

  @Override
  protected String getDialogTitle()
  {

    return "Overhead Hot Spots Detected";
  }

//---------------------------------------------------------------------------

  @Override
  protected void initComponents()
  {

    // The superclass components are set up first; the panel gets this dialog as its context, so
    // its ignored method edits reach the session config.
    super.initComponents();
    hotSpotList = new HotSpotListPanel(this, false);
    autoTuningCheckBox = new JCheckBox("Disable auto-tuning");
  }

//---------------------------------------------------------------------------

  @Override
  protected JComponent createContentPanel()
  {

    final String text =
        "<html>Some methods with excessive instrumentation overhead have been detected. " +
        "They are called very frequently, their execution times are very short, " +
        "and the time required for measuring those calls is disproportional." +
        "<br><br>" +
        "Since they distort the overall picture, ZendeNo recommends that you " +
        "<b>add these methods to the list of ignored methods</b>." +
        "<br><br>" +
        "You can edit the list of ignored methods in the filter settings section " +
        "of the session settings.";

    // The layout has one growing column; the row holding the list panel grows, and an unrelated
    // gap separates the first row from it.
    JPanel contentPanel = new JPanel(new MigLayout("insets 0", "[grow]", "[]unrel[grow][]"));

    // "split" keeps the icon in the same cell as the text that follows, aligned to the top with a
    // 10 unit gap to its right.
    contentPanel.add(new JLabel(OVERHEAD_ICON), "split, aligny top, gapright 10");
    contentPanel.add(new HtmlLabel(text), "growx, wrap");
    contentPanel.add(hotSpotList, "grow, wrap");
    contentPanel.add(autoTuningCheckBox);

    return contentPanel;
  }

//---------------------------------------------------------------------------

  @Override
  protected int getPreferredWidth()
  {

    return 500;
  }

//---------------------------------------------------------------------------

  @Override
  protected int getPreferredHeight()
  {

    return 500;
  }

//---------------------------------------------------------------------------
// IgnoredMethodsContext interface
//---------------------------------------------------------------------------

  public List<String> getIgnoredMethods()
  {

    // Both accessors go straight to the session config, so changes made through the list panel
    // take effect there immediately.
    return session.getConfig().getIgnoredMethods();
  }

//---------------------------------------------------------------------------

  public void setIgnoredMethods(List<String> ignoredMethods)
  {

    session.getConfig().setIgnoredMethods(ignoredMethods);
  }

//---------------------------------------------------------------------------

  public BaseDialog asContentPane()
  {

    return this;
  }

//---------------------------------------------------------------------------

  public Session getSession()
  {

    return session;
  }

//---------------------------------------------------------------------------

  public void onAutoTuningChanged(boolean re_instrumented)
  {
  }

//---------------------------------------------------------------------------

  public String getHelpTopic()
  {

    // Always throws UnsupportedOperationException, so this context must not be asked for a help
    // topic.
    throw new UnsupportedOperationException();
  }

//---------------------------------------------------------------------------
// BaseDialog methods
//---------------------------------------------------------------------------

  @Override
  public void setVisible(boolean visible)
  {

    // Checkbox visibility is refreshed on each show from the current profiling settings, and only
    // when the dialog is being shown.
    if (visible)
      autoTuningCheckBox.setVisible(session.getConfig().getProfilingSettings().isAutoTuningAvailable());
    super.setVisible(visible);
  }
}
