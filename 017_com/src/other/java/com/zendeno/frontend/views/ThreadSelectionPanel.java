/*
 * Shows a read-only two-row panel that displays the current thread selection, thread status and
 * aggregation level, using labels drawn with combo box borders. setSelection stores the three
 * values and refreshes the labels. It fills the status label by running
 * ThreadStatusSelectionRenderer as a list cell renderer and copying its icon, text and gap. Until
 * setSelection is called, the labels are empty and the getters return null.
 */
package com.zendeno.frontend.views;

import com.common.gui.base.PlatformUtil;
import com.zendeno.core.comm.settings.NameKind;
import com.zendeno.core.comm.settings.ThreadStatusSelection;
import com.zendeno.frontend.ui.swing.labels.ThreadSelectionLabels;
import com.zendeno.frontend.ui.swing.labels.ThreadStatusSelectionRenderer;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;

import javax.swing.BorderFactory;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.border.CompoundBorder;

public class ThreadSelectionPanel extends JPanel
{
  private ThreadStatusSelectionRenderer threadRenderer;
  private JLabel threadLabel;
  private JLabel statusLabel;
  private JLabel aggregationLabel;

  /**
   * These hold the last values passed to setSelection; the labels only display them.
   */
  private Object selectedThread;
  private ThreadStatusSelection status;
  private NameKind aggregation;

//---------------------------------------------------------------------------
// Constructor
//---------------------------------------------------------------------------

  public ThreadSelectionPanel()
  {

    initLabels();
    layoutComponents();
  }

//---------------------------------------------------------------------------
// Public methods
//---------------------------------------------------------------------------

  public Object getSelectedThread()
  {

    return selectedThread;
  }

//-------------------------------------------------------------------------

  public ThreadStatusSelection getStatus()
  {

    return status;
  }

//-------------------------------------------------------------------------

  public NameKind getAggregation()
  {

    return aggregation;
  }

//-------------------------------------------------------------------------

  public void setSelection(NameKind aggregation, Object thread, ThreadStatusSelection status)
  {

    this.aggregation = aggregation;
    selectedThread = thread;
    this.status = status;

    // aggregation must not be null, because its display name is read here.
    aggregationLabel.setText(aggregation.getDisplayName());
    threadLabel.setIcon(ThreadSelectionLabels.getIcon(thread));
    threadLabel.setText(ThreadSelectionLabels.getText(thread));
    // The renderer is called with no list and index 0 only so its icon, text and gap can be read
    // back and copied onto the plain status label.
    threadRenderer.getListCellRendererComponent(null, status, 0, false, false);
    statusLabel.setIcon(threadRenderer.getIcon());
    statusLabel.setText(threadRenderer.getText());
    statusLabel.setIconTextGap(threadRenderer.getIconTextGap());
    // The icon is looked up again to choose the vertical inset for the thread and aggregation
    // labels.
    updateBorders(ThreadSelectionLabels.getIcon(thread) != null);
  }

//---------------------------------------------------------------------------
// Private methods
//---------------------------------------------------------------------------

  private void initLabels()
  {

    threadRenderer = new ThreadStatusSelectionRenderer();

    threadLabel = new JLabel();
    statusLabel = new JLabel();
    // The status label gets a fixed one pixel inner inset on every side, and updateBorders never
    // changes it.
    statusLabel.setBorder(BorderFactory.createCompoundBorder(
        new JComboBox().getBorder(),
        BorderFactory.createEmptyBorder(1, 1, 1, 1)));
    aggregationLabel = new JLabel();

    updateBorders(false);
  }

//---------------------------------------------------------------------------

  private void updateBorders(boolean hasIcon)
  {

    // The vertical inset is zero when the thread label has an icon and one pixel otherwise; with
    // no icon the inner border is 1, 1, 1, 1.
    int vInset = hasIcon ? 0 : 1;

    // A new JComboBox is created on each call only to borrow its border, and one border instance
    // is shared by both labels.
    CompoundBorder border = BorderFactory.createCompoundBorder(
        new JComboBox().getBorder(),
        BorderFactory.createEmptyBorder(vInset, 1, vInset, 1));

    threadLabel.setBorder(border);
    aggregationLabel.setBorder(border);
  }

//---------------------------------------------------------------------------

  private void layoutComponents()
  {

    setLayout(new GridBagLayout());
    GridBagConstraints c = new GridBagConstraints();
    c.gridy = 0;
    c.gridx = 0;
    c.anchor = GridBagConstraints.WEST;
    // Adds two extra pixels of top inset on platforms where PlatformUtil.needsExtraInset returns
    // true.
    int SYSTEM_OFFSET = PlatformUtil.needsExtraInset() ? 2 : 0;
    c.insets = new Insets(2 + SYSTEM_OFFSET, 2, 0, 2);
    add(new JLabel("Thread selection:"), c);
    c.gridx++;
    c.fill = GridBagConstraints.HORIZONTAL;
    c.weightx = 1;
    // The same constraints object and Insets are changed in place, so each change carries over to
    // every later add until it is reset.
    c.insets.left = 3;
    add(threadLabel, c);
    c.gridx++;
    c.weightx = 0;
    c.fill = GridBagConstraints.NONE;
    add(new JLabel("Thread status:"), c);
    c.gridx++;
    add(statusLabel, c);
    c.gridx++;

    // The second row resets the column, weight, fill and left inset; its top inset is only the
    // platform offset and its bottom inset is 2.
    c.gridy++;
    c.gridx = 0;
    c.weightx = 0;
    c.insets.top = SYSTEM_OFFSET;
    c.insets.bottom = 2;
    c.insets.left = 2;
    c.fill = GridBagConstraints.NONE;
    add(new JLabel("Aggregation level:"), c);
    c.gridx++;
    c.fill = GridBagConstraints.HORIZONTAL;
    c.weightx = 1;
    // Like the thread label, the aggregation label takes the spare horizontal space in its row.
    c.insets.left = 3;
    add(aggregationLabel, c);
  }
}
