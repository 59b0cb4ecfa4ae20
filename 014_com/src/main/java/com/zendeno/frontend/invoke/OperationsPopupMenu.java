/*
 * A toolbar action that invokes the selected MBean operation through the view given to its
 * constructor. It holds no state of its own beyond that view. It starts disabled, so some other
 * code must enable it before it can fire.
 */
package com.zendeno.frontend.invoke;

import com.welneria.framework.gui.ToolbarAction;
import com.zendeno.frontend.IconLoader;
import com.zendeno.frontend.mbean.operation.MBeanOperationsView;

import java.awt.event.ActionEvent;

import javax.swing.Action;
import javax.swing.Icon;

public class OperationsPopupMenu extends ToolbarAction
{
  private static final Icon smallIcon = IconLoader.loadImage("invoke_16.png");
  private static final Icon largeIcon = IconLoader.loadImage("invoke_24.png");

  private MBeanOperationsView view;

  public OperationsPopupMenu( MBeanOperationsView view )
  {
    this.view = view;

    putValue( Action.NAME, "Invoke Operation" );
    putValue( Action.SHORT_DESCRIPTION, "Invoke the currently selected MBean operation" );
    putValue( Action.SMALL_ICON, smallIcon );
    putValue( "largeIcon", largeIcon );
    putValue( "toolbarText", "Invoke" );

    setEnabled( false );
  }

  @Override
  public void actionPerformed( ActionEvent e )
  {
    // The view is asked to prepare before it invokes, and both calls run on every trigger in this
    // fixed order.
    view.prepareInvocation();
    view.invokeSelectedOperation();
  }
}
