/*
 * Extends the tree expansion dialog with an expansion threshold section: a checkbox, a spinner
 * starting at DEFAULT_THRESHOLD, and labels that name the tree's metric. Widgets are created in
 * createButtons, wired in addListeners and laid out through buildContent. buildPanel needs
 * createButtons to have run first, since track adds to the set created there. Toggling the
 * checkbox enables or disables every tracked component, and buildDepthPanel reports the chosen
 * threshold.
 */
package com.zendeno.frontend.calltree2;

import com.welneria.framework.gui.AppDialog;
import com.welneria.framework.gui.AppFrame;
import com.welneria.framework.gui.SwingUtils;
import com.welneria.framework.gui.WrappingTextLabel;
import com.zendeno.frontend.tree.AbstractTreeView;
import com.zendeno.frontend.tree.ExpansionDialog;

import java.awt.Window;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSpinner;
import javax.swing.SwingUtilities;

import net.miginfocom.swing.MigLayout;

public class ExpansionThresholdPanel extends ExpansionDialog
{
  private static final int DEFAULT_THRESHOLD = 5;

  private JCheckBox useThreshold;
  private JSpinner thresholdSpinner;

  private Set dependents;

public static ExpansionThresholdPanel create( AbstractCallTreeView callTreeView)
  {
  // The view's enclosing window picks the constructor; any ancestor that is not an AppFrame is
  // cast to AppDialog, so the view must sit inside one of those two.
  Window parent = (Window) SwingUtilities.getAncestorOfClass( Window.class, callTreeView);
  if( parent instanceof AppFrame)
    return new ExpansionThresholdPanel( (AppFrame) parent, callTreeView);
  else
    return new ExpansionThresholdPanel( (AppDialog) parent, callTreeView);
  }

private ExpansionThresholdPanel( AppDialog dialog, AbstractCallTreeView callTreeView)
  {
  super( dialog, callTreeView);
  }

private ExpansionThresholdPanel( AppFrame frame, AbstractCallTreeView callTreeView)
  {
  super( frame, callTreeView);
  }

/**
 * The spinner value counts only while the checkbox is ticked, and 0 stands for no threshold; e.g.
 * ticked with 5 gives 5, unticked gives 0.
 */
public int buildDepthPanel()
  {
  return useThreshold.isSelected() ? ((Integer) thresholdSpinner.getValue()).intValue() : 0;
  }

@Override
protected void createButtons()
  {
  super.createButtons();

  // Created here rather than in buildPanel because track adds every threshold widget to this set
  // while the panel is laid out.
  dependents = new HashSet();

  useThreshold = new JCheckBox( "Use expansion threshold", true);
  thresholdSpinner = createSpinner( 4, 1, 1000, DEFAULT_THRESHOLD);
  }

@Override
protected void addListeners()
  {
  super.addListeners();

  useThreshold.addActionListener( new ThresholdToggleListener( this));
  }

/**
 * Gives every tracked component the checkbox state; the checkbox itself is never tracked, so it
 * stays enabled and can switch the others back on.
 */
final void updateEnabled()
  {
  boolean b = useThreshold.isSelected();

  for( Iterator it = dependents.iterator(); it.hasNext(); )
    ((JComponent) it.next()).setEnabled( b);
  }

@Override
protected JPanel buildContent()
  {
  JPanel panel = super.buildContent();
  panel.add( buildPanel());

  return panel;
  }

private JPanel buildPanel()
  {
  JPanel panel = SwingUtils.createTitledPanel( "Expansion Detail");
  panel.setLayout( new MigLayout( "insets 0", "[][grow]", "[][][]"));

  // The checkbox spans its row; the label, spinner and unit label share the next row, indented by
  // buttonGap.
  panel.add( useThreshold, "spanx");
  panel.add( track( new JLabel( "Threshold:")), "gapleft " + buttonGap);
  panel.add( track( thresholdSpinner), "split");
  panel.add( track( new JLabel( " per mille")), "wrap");
  
  String s = getMetricName();
  // The explanation skips the first column so it sits under the spinner, and its fixed width of
  // 300 makes the text wrap.
  panel.add( track( new WrappingTextLabel( "Only nodes whose " + s + " exceeds this fraction of the parent's node " + s + " will be expanded")), "w 300, skip");

  return panel;
  }
  
/**
 * Registers a component to follow the checkbox and returns it, so calls can be nested inside
 * panel.add.
 */
private JComponent track( JComponent comp)
  {
  dependents.add( comp);
  return comp;
  }

protected AbstractCallTreeView getTree()
  {
  return (AbstractCallTreeView) super.getTreeView();
  }

/**
 * TIME and SIZE get specific wording; any other result of createFilter falls back to the generic
 * "value".
 */
private String getMetricName()
  {
  switch( getTree().createFilter())
    {
    case TIME: return "total time";
    case SIZE: return "total allocated memory";
    default:   return "value";
    }
  }

/**
 * Routes the base dialog to the typed tree of this panel.
 */
@Override
protected AbstractTreeView getTreeView()
  {
  return getTree();
  }

/**
 * The base dialog's content is buildContent, which appends the threshold section to the inherited
 * panel.
 */
@Override
protected JComponent createContent()
  {
  return buildContent();
  }
}
