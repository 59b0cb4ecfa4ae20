/*
 * Dialog that asks for a filter condition on heap values and returns the resulting
 * EvaluationRequest. One instance is kept per HeapWalkerView in a weak map, and inside it filter
 * panels are cached by value type, so each kind reuses the same panel and its inputs each time the
 * dialog reopens. In showFilter the instance is fetched or created, updateFilter installs the
 * description and the matching panel, primitive data is checked if the panel needs it, the window
 * is shown, and a request is built unless the dialog was cancelled. isCreateAllowed lets
 * confirmation through only when the current panel validates.
 */
package com.zendeno.frontend.filters2;

import com.welneria.framework.gui.DetailLabel;
import com.zendeno.core.comm.c.request.EvaluationRequest;
import com.zendeno.frontend.FrontendFrame;
import com.zendeno.frontend.FrontendUtil;
import com.zendeno.frontend.export.ViewWrapper;
import com.zendeno.frontend.views.heapwalker.HeapWalkerView;
import com.zendeno.frontend.valueeditor.editor.EditorException;

import java.awt.BorderLayout;
import java.awt.EventQueue;
import java.util.EnumMap;
import java.util.WeakHashMap;

import javax.swing.Icon;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;

import net.miginfocom.swing.MigLayout;

public class ReferenceFilterPanel extends ViewWrapper implements ConditionHost
{
  private static final Icon filterIcon = FrontendUtil.loadImage( "heap_walker_filter_32.png" );

  /**
   * Weak keys let an entry go once its HeapWalkerView is no longer reachable; clearCache drops all
   * of them at once.
   */
  private static WeakHashMap instances = new WeakHashMap();

  private HeapWalkerView heapWalker;
  private DetailLabel textDisplay;
  private JPanel container;

  /**
   * Package-private so FilterFocusTask can reach the installed panel.
   */
  FilterPanel filterPanel;

  /**
   * Caches the panels for non-array value types; referencePanels holds array-element panels and
   * objectPanel the panel for OBJECT with no selection.
   */
  private EnumMap panelsByKind;
  
  private ToStringConditionPanel objectPanel;

  private EnumMap referencePanels;

  public static void clearCache()
  {
    instances.clear();
  }
  
  public static EvaluationRequest showFilter( ValueType valueType,
                                      int instPageSize,
                                      FilterContext filterContext,
                                      HeapWalkerView heapWalker )
  {
    ReferenceFilterPanel panel = cachedFor( heapWalker );
    panel.updateFilter( valueType, filterContext );
    // The panel is chosen before the check, so a failed primitive-data check returns null without
    // the window ever being shown.
    boolean needPrimitives = panel.filterPanel.needsPrimitiveData();
    if ( needPrimitives && !heapWalker.checkPrimitiveData() )
    {
      return null;
    }
    panel.setShown( true );
    if ( !panel.wasCancelled() )
    {
      // The request is built from the same object set the context was created with.
      return panel.filterPanel.createRequest( instPageSize, filterContext.getObjectSet() );
    }
    return null;
  }

  private static ReferenceFilterPanel cachedFor( HeapWalkerView heapWalker )
  {
    ReferenceFilterPanel panel = (ReferenceFilterPanel)instances.
      get( heapWalker );
    if ( panel == null )
    {
      panel = new ReferenceFilterPanel( heapWalker );
      instances.put( heapWalker, panel );
    }
    return panel;
  }

  private ReferenceFilterPanel( HeapWalkerView heapWalker )
  {
    super( heapWalker.getSession() );
    this.heapWalker = heapWalker;
    this.initComponents();
    this.initView();
  }

  @Override
  public void reset()
  {
    this.onWindowClose();
  }

  @Override
  protected String getTitle()
  {
    return "zendeno.views.heapwalker.references.treeOutgoing";
  }

  @Override
  protected String getDescription()
  {
    return "Filter Value";
  }

  private void initComponents()
  {
    this.textDisplay = new DetailLabel();
    this.container = new JPanel( new BorderLayout() );
    this.panelsByKind =
      new EnumMap( ValueType.class );
    this.referencePanels =
      new EnumMap( ValueType.class );
  }

  @Override
  protected JPanel createHeader()
  {
    JPanel panel = new JPanel( new MigLayout( "",
      "[]unrel[grow]", "[]" ) );
    panel.add( new JLabel( filterIcon ), "aligny top" );
    panel.add( this.textDisplay, "growx, aligny top" );
    return panel;
  }

  @Override
  protected JComponent createContent()
  {
    JPanel panel = new JPanel( new MigLayout( "insets 0",
      "[grow]", "[]para" ) );
    panel.add( this.container, "growx" );
    return panel;
  }

  @Override
  protected boolean isCreateAllowed()
  {
    try
    {
      // On EditorException any message is shown as an error, focus moves to the offending
      // component, and false rejects the confirmation.
      this.filterPanel.validateInput();
    }
    catch ( EditorException exception )
    {
      String message = exception.getMessage();
      if ( message != null )
      {
        FrontendUtil.showMessage( getWindow(), message, JOptionPane.ERROR_MESSAGE );
      }
      exception.getComponent().requestFocus();
      return false;
    }
    return true;
  }

  @Override
  protected int getDefaultWidth()
  {
    return 500;
  }

  @Override
  protected int getDefaultHeight()
  {
    return -1;
  }

  private void updateFilter( ValueType valueType, FilterContext filterContext )
  {
    this.textDisplay.setText( filterContext.describe( valueType ) );
    // Cleared first so the container holds only the newly chosen panel; cached panels keep their
    // state between uses.
    this.container.removeAll();
    this.filterPanel = this.getPanelFor( valueType, filterContext );
    // Called on every show, so toString availability and the hint follow the session's current
    // agent and state.
    this.filterPanel.setFilterListener( ((FrontendFrame)heapWalker.getSession()).getSessionControl() );
    this.container.add( filterPanel, BorderLayout.CENTER );
    this.invalidateView();
    this.setBounds( this.getBounds() );
    // Deferred with invokeLater so focus is requested only after the events already queued have
    // run.
    EventQueue.invokeLater( new FilterFocusTask( this ) );
  }

  /**
   * Array element kind is checked first, whatever valueType says: a selected int[] reference gets
   * an ArrayFilterPanel for its element kind. Next, OBJECT with no selection gets the shared
   * ToStringConditionPanel. Anything else gets a panel cached per value type.
   */
  private FilterPanel getPanelFor( ValueType valueType , FilterContext filterContext )
  {
    ValueType arrayType = filterContext.getArrayElementKind();
    if ( arrayType != null )
    {
      ArrayFilterPanel filterPanel =
        (ArrayFilterPanel)this.referencePanels.get( arrayType );
      if ( filterPanel == null )
      {
        filterPanel = new ArrayFilterPanel( this, arrayType );
        this.referencePanels.put( arrayType, filterPanel );
      }
      return filterPanel;
    }
    else if ( valueType == ValueType.OBJECT &&
      filterContext.getObjectSet().size() == 0 )
    {
      if ( this.objectPanel == null )
      {
        this.objectPanel = new ToStringConditionPanel( this );
      }
      return this.objectPanel;
    }
    else
    {
      FilterPanel filterPanel =
        (FilterPanel)this.panelsByKind.get( valueType );
      if ( filterPanel == null )
      {
        filterPanel = createPanel( valueType );
        this.panelsByKind.put( valueType, filterPanel );
      }
      return filterPanel;
    }
  }
  
  private FilterPanel createPanel( ValueType valueType )
  {
    // All six numeric kinds share PrimitiveFilterPanel, each with its own instance; any other
    // value type throws a RuntimeException carrying its toString text.
    switch ( valueType )
    {
      case OBJECT:
        return new NullCheckFilterPanel( this );
      case LONG:
      case INTEGER:
      case SHORT:
      case BYTE:
      case FLOAT:
      case DOUBLE:
        return new PrimitiveFilterPanel( valueType, this );
      case CHARACTER:
        return new CharacterFilterPanel( this );
      case BOOLEAN:
        return new BooleanFilterPanel( this );
    }
    throw new RuntimeException( valueType.toString() );
  }
}
