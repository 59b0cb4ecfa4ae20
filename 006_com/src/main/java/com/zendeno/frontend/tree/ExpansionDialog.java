/*
 * OK/cancel dialog with a single spinner for the number of tree levels to expand, owned by an
 * AbstractTreeView. create finds the window that contains the view and picks the constructor that
 * matches the window's type. Both constructors store the view and then build the dialog.
 * buildDepthPanel places the spinner that createButtons creates, so it relies on createButtons
 * having run before createContent.
 */
package com.zendeno.frontend.tree;

import com.welneria.framework.gui.AppDialog;
import com.welneria.framework.gui.AppFrame;
import com.welneria.framework.gui.OkCancelDialog;
import com.welneria.framework.gui.SwingUtils;

import java.awt.Window;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSpinner;
import javax.swing.SpinnerNumberModel;
import javax.swing.SwingUtilities;

import net.miginfocom.swing.MigLayout;

public class ExpansionDialog extends OkCancelDialog
{
  private static final int defaultLevel = 20;

  private JSpinner levelSpinner;
  private AbstractTreeView treeView;

  public static ExpansionDialog create (AbstractTreeView aView)
  {
    // Any window that is not an AppFrame is cast to AppDialog.
    Window wnd = (Window) SwingUtilities.getAncestorOfClass (Window.class, aView);
    if (wnd instanceof AppFrame)
    {
      return new ExpansionDialog ((AppFrame) wnd, aView);
    }
    return new ExpansionDialog ((AppDialog) wnd, aView);
  }

  protected ExpansionDialog (AppDialog aParent, AbstractTreeView aView)
  {
    super (aParent);
    bindView (aView);
  }

  protected ExpansionDialog (AppFrame aParent, AbstractTreeView aView)
  {
    super (aParent);
    bindView (aView);
  }

  private void bindView (AbstractTreeView aView)
  {
    treeView = aView;
    buildDialog ();
  }

  public int getDialogTitle ()
  {
    // Returns the spinner value as an int expansion depth.
    return ((Integer) levelSpinner.getValue ()).intValue ();
  }

  protected AbstractTreeView getTreeView ()
  {
    return treeView;
  }

  @Override
  protected String getHelpKey ()
  {
    return treeView.getPanelTitle ();
  }

  @Override
  protected String getDialogTitle2 ()
  {
    return "Expansion Parameters";
  }

  @Override
  protected void createButtons ()
  {
    super.createButtons ();

    // Arguments: 4 text columns, a step of 10, a maximum of 9999 and an initial value of 20;
    // createSpinner fixes the minimum at 1.
    levelSpinner = createSpinner (4, 10, 9999, defaultLevel);
  }

  @Override
  protected JComponent createContent ()
  {
    return buildContent ();
  }

  protected JPanel buildContent ()
  {
    JPanel panel = new JPanel (new MigLayout ("insets 0, wrap", "[grow, fill]"));

    panel.add (buildDepthPanel (), "wmin 250");

    return panel;
  }

  private JPanel buildDepthPanel ()
  {
    JPanel depthPanel = SwingUtils.createTitledPanel ("Expansion Depth");
    depthPanel.setLayout (new MigLayout ("insets 0", "[][]", "[]"));

    depthPanel.add (new JLabel ("Expand levels:"));
    depthPanel.add (levelSpinner);

    return depthPanel;
  }

  protected JSpinner createSpinner (int aWidth, int aIncrement, int aMax, int aValue)
  {
    SpinnerNumberModel n = new SpinnerNumberModel ();
    // The allowed range is 1 to aMax; with a step of 10, the up arrow from 20 gives 30.
    n.setMinimum (1);
    n.setMaximum (aMax);
    n.setStepSize (aIncrement);
    n.setValue (aValue);
    JSpinner spinner = new JSpinner (n);
    ((JSpinner.DefaultEditor) spinner.getEditor ()).getTextField ().setColumns (aWidth);
    return spinner;
  }

  @Override
  protected int getContentWidth ()
  {
    return -1;
  }

  @Override
  protected int getContentHeight ()
  {
    return -1;
  }
}
