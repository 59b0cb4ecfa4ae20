/*
 * Menu that adds a Graph Type submenu after the base class's entries, holding two radio items
 * built from the controller's first and second type actions and grouped so that one can be
 * selected at a time. applyGroup hands that button group to the controller, so build must have
 * created it first.
 */
package com.zendeno.frontend.chart;

import com.zendeno.frontend.FrontendUtil;

import com.app.ui.ShortcutMenu;
import com.zendeno.frontend.view.detail.menu.ImportContext;

import javax.swing.ButtonGroup;
import javax.swing.JMenu;
import javax.swing.JRadioButtonMenuItem;

public class GraphTypeMenu extends GraphMenuBase
{
	private ButtonGroup typeGroup ;
	private GraphController<?, ?> context ;

public GraphTypeMenu(GraphController<?, ?> context)
{
	super(context, false) ;
	this.context = context ;	
	
	initialize() ;
}

public void applyGroup() 
{
	context.selectGroup(typeGroup) ;
}
protected void build(ImportContext menuContext)
{
	super.build(menuContext) ;
	
	JMenu m = new ShortcutMenu("Graph Type") ;
	m.setIcon(FrontendUtil.spacerIcon) ;
	typeGroup = new ButtonGroup();
	JRadioButtonMenuItem mi = new JRadioButtonMenuItem(context.getFirstTypeAction());
	m.add(mi) ;
	typeGroup.add(mi);
	mi = new JRadioButtonMenuItem(context.getSecondTypeAction());
	m.add(mi) ;
	typeGroup.add(mi);
	
	menuContext.addComponent(m, ImportContext.MAIN_SECTION) ;
	menuContext.addSeparator(ImportContext.MAIN_SECTION) ;
}
}
