/*
 * Provides a single-selection tree that can report its keystrokes as unbound while search is
 * disabled. It turns a node into text through Flags.renderText with its own cell renderer, and
 * builds HTML tooltips from a provider that subclasses may return. On macOS, left and right arrows
 * are remapped to the selectParent and selectChild actions.
 */
package com.welneria.framework.gui.quicksearch;

import com.welneria.framework.gui.SwingUtils;
import com.welneria.framework.gui.TreeToolTipProvider;
import com.welneria.framework.gui.components.ExpandableTree;
import com.install4j.api.Util;

import java.awt.event.MouseEvent;

import javax.swing.InputMap;
import javax.swing.JComponent;
import javax.swing.KeyStroke;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.TreeModel;
import javax.swing.tree.TreePath;
import javax.swing.tree.TreeSelectionModel;

public class QuickSearchTree2 extends ExpandableTree implements SearchDisableable
{
	private boolean searchDisabled = false ;

	public QuickSearchTree2( TreeModel model )
	{
		super( model );
		setSelectionMode( TreeSelectionModel.SINGLE_TREE_SELECTION );
		if( Util.isMacOS() )
		{
			InputMap inputMap = getInputMap();
			inputMap.put( KeyStroke.getKeyStroke( "RIGHT" ), "selectChild" );
			inputMap.put( KeyStroke.getKeyStroke( "KP_RIGHT" ), "selectChild" );
			inputMap.put( KeyStroke.getKeyStroke( "LEFT" ), "selectParent" );
			inputMap.put( KeyStroke.getKeyStroke( "KP_LEFT" ), "selectParent" );
		}
	}

	/**
	 * While search is disabled, every keystroke is reported as having no binding condition on this
	 * tree.
	 */
	@Override
	public int getConditionForKeyStroke( KeyStroke keyStroke )
	{
		if( searchDisabled )
		{
			return JComponent.UNDEFINED_CONDITION ;
		}
		return super.getConditionForKeyStroke( keyStroke );
	}

	@Override
	public void setSearchDisabled( boolean disabled )
	{
		this.searchDisabled = disabled ;
	}

	/**
	 * The last path component is cast to DefaultMutableTreeNode, so the model must use that node
	 * type.
	 */
	public String getNodeText( TreePath path )
	{
		DefaultMutableTreeNode node = (DefaultMutableTreeNode) path.getLastPathComponent();
		return Flags.renderText( node, getCellRenderer(), this );
	}

	/**
	 * With a provider and a node under the mouse, the provider's text is used and prefixed with
	 * "<html>" when missing. A null from the provider means no tooltip at all, with no fallback to
	 * the default.
	 */
	@Override
	public String getToolTipText( MouseEvent e )
	{
		TreeToolTipProvider tooltipProvider = getTooltipProvider();
		if( tooltipProvider != null )
		{
			//	use the provider's tooltip for the node under the mouse
			TreePath path = getPathForLocation( e.getX(), e.getY() );
			if( path != null )
			{
				String toolTipText = tooltipProvider.getToolTipText( path, getPathBounds( path ), e );
				if( toolTipText != null )
				{
					toolTipText = SwingUtils.convertHtmlList( toolTipText );
					if( !toolTipText.startsWith("<html>") )
					{
						return "<html>" + toolTipText;
					}
					else
					{
						return toolTipText;
					}
				}
				else
				{
					return null;
				}
			}
		}

		return super.getToolTipText( e );
	}

	/**
	 * Returns null here, so only subclasses that override it get provider-based tooltips.
	 */
	protected TreeToolTipProvider getTooltipProvider()
	{
		return null;
	}
}
