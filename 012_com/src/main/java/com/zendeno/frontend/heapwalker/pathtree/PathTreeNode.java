/*
 * Tree node that holds a GcReference and the dialog that built it. getLabels recomputes the
 * description parts on each call from the main panel's class and thread lookups, which the
 * renderer uses. toString returns an empty string, so default text rendering shows nothing.
 */
package com.zendeno.frontend.heapwalker.pathtree;

import com.zendeno.core.model.GcReference;
import com.zendeno.frontend.MainViewPanel;

import javax.swing.tree.DefaultMutableTreeNode;

public class PathTreeNode extends DefaultMutableTreeNode
{
	private GcReference instance;
	private PathToRootDialog dialog;

	public PathTreeNode(GcReference instance, PathToRootDialog dialog)
	{
		this.instance = instance;
		this.dialog = dialog;
	}

	public GcReference getInstance()
	{
		return instance;
	}

	public String[] getLabels()
	{
		MainViewPanel panel = dialog.getMainViewContainer().getMainPanel();
		
		return instance.getDescriptionParts(panel.getClassesById(), panel.getThreadInfos());
	}

	public String toString()
	{
		return "";
	}
}
