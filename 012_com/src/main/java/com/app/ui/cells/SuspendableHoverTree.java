/*
 * A hover tree that can be suspended. While it is suspended, getConditionForKeyStroke reports
 * UNDEFINED_CONDITION for every keystroke instead of the tree's real condition.
 */
package com.app.ui.cells;

import javax.swing.KeyStroke;
import javax.swing.tree.TreeModel;

import com.gallemex.HoverTree;

public class SuspendableHoverTree extends HoverTree implements Suspendable
{
	private boolean suspended = false;
	
	public SuspendableHoverTree(TreeModel newModel)
	{
		super(newModel);
	}
	
    public int getConditionForKeyStroke(KeyStroke ks)
    {
    	if ( suspended )
    		return UNDEFINED_CONDITION;
    	
    	return super.getConditionForKeyStroke(ks);
    }

	public void setSuspended(boolean b)
	{
		this.suspended = b;
	}
}
