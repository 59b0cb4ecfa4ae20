/*
 * Renders regular nodes of the merged dominator tree and builds its legend. Rows show the
 * referenced count, an icon strip with the selected direction's icon plus a root icon for
 * root-kind nodes, and the retained size with the node label. Legend entries depend on the
 * direction: objects-to-roots explains dominating incoming references and GC roots, while
 * roots-to-objects explains root references, outgoing dominating references and object-set leaves.
 * DominatorDirection, GcRootReferenceRenderer and ObjectSetNodeRenderer also use the static icons
 * defined here.
 */
package com.zendeno.frontend.heapwalker.dominator;

import com.zendeno.frontend.IconLoader;
import com.zendeno.frontend.treelegend.LegendEntry;
import com.zendeno.frontend.treelegend.LegendSection;

import java.util.List;

import javax.swing.Icon;

public class DominatorNodeRenderer extends AbstractDominatorNodeRenderer
{
	/**
	 * Loaded once when the class initializes; DominatorDirection's constants read incomingIcon2
	 * and outgoingIcon2, so using that enum initializes this class first.
	 */
	protected static final Icon rootReferencesIcon = IconLoader.loadIcon("dominating_cumulated_16.png");
	protected static final Icon incomingIcon2 = IconLoader.loadIcon("incoming_single_path_16.png");
	protected static final Icon outgoingIcon2 = IconLoader.loadIcon("outgoing_cumulated_dominant_16.png");
	protected static final Icon objectsInSetIcon = IconLoader.loadIcon("objects_in_set_16.png");
	
	/**
	 * Appended to both "Dominating references" entries, so each one explains the fraction shown
	 * and that references may be transitive.
	 */
	private static final String dominatingHelpText =
		"To the left of this icon, you can see the fraction of the top-level objects that would be "
		+ "removed if you eliminate the references described by the current node.<p>References may be transitive, "
		+ "meaning that there may be multiple other classes in between that do not hold dominating references themselves.</p>";
	
	public DominatorNodeRenderer(MergedDominatorView styleSet)
	{
		super(styleSet);
	}
	
	/**
	 * The constructor only accepts a MergedDominatorView, which is the type this cast expects from
	 * the base view.
	 */
	protected MergedDominatorView getNameStyleSet()
	{
		return(MergedDominatorView) super.getView();
	}

	@Override
	protected long getSize(ReferenceNode node)
	{
		return node.getReferencedCount();
	}

	@Override
	protected void appendDescription(ReferenceNode node, StringBuilder sb)
	{
		appendValue(node.getReferencedCount(), node, sb);
	}

	@Override
	protected void addIcons(ReferenceNode node, List<Icon> icons)
	{
		// Takes the icon from the direction selected in the view's combo box, so rows change icon
		// when the user switches direction.
		icons.add(getNameStyleSet().getDirection2().getIcon());
		
		if (node.getKind().isRootType())
		{
			icons.add(rootIcon);
		}
	}

	@Override
	protected void appendTooltip(ReferenceNode node, StringBuilder sb)
	{
		appendTotal(node.getObject().getRetainedSize(), node, sb);
		appendLabel(node, sb);
	}

	@Override
	public void addLegendEntries(LegendSection section)
	{
		super.addLegendEntries(section);
		
		DominatorDirection direction = getNameStyleSet().getDirection2();
		// The default branch is reached only if DominatorDirection gains a constant that has no
		// case here.
		switch (direction)
		{
		case OBJECTS_TO_ROOTS:
			section.addEntry(LegendEntry.ofIcon(incomingIcon2, "Dominating references", "The objects described on the right side of the arrow "
					+ "dominate the objects in the parent nodes."					
					+ dominatingHelpText));
			section.addEntry(LegendEntry.ofIcon(rootIcon, "GC root",
					"Objects at the root of the dominator tree. These objects are either referenced by a GC root "
					+ "directly or are transitively referenced by multiple GC roots without dominating objects in between."
					+ "<p>You can use the \"Use reference holders\" selection action to select the objects "
					+ "that are associated with this root.</p>"));
			break;
		case ROOTS_TO_OBJECTS:
			section.addEntry(LegendEntry.ofIcon(rootReferencesIcon, "GC root references",
					"The nodes at the top level of the tree are strongly referenced by GC roots and dominate objects in the "
					+ "current object set. These objects are either referenced by a GC root "
					+ "directly or are transitively referenced by multiple GC roots without dominating objects in between."
					+ "<p>By opening the tree up to the leafs, you can see the entire reference chain up to the objects in the current object set."));
			// Same help text as the objects-to-roots case, but here the dominated objects are in
			// the child nodes because the tree runs from the roots downward.
			section.addEntry(LegendEntry.ofIcon(outgoingIcon2, "Dominating references", "The objects described on the right side of the arrow "
					+ "dominate the objects in the child nodes."
					+ dominatingHelpText));
			// The description embeds ROOTS_TO_OBJECTS through its toString, which returns its
			// label.
			section.addEntry(LegendEntry.ofIcon(objectsInSetIcon, "Instances in current object set",
					new StringBuilder("If the \"").append(DominatorDirection.ROOTS_TO_OBJECTS).append("\" display mode is selected, ")
					.append("nodes with this icon are leaf nodes that represent a fraction of the instances in the ")
					.append("current object set that are referenced as described by the parent nodes.").toString()));
			break;
		default:
			throw new IllegalStateException(direction.name());
		}
	}

	@Override
	protected ReferencesView getView()
	{
		return getNameStyleSet();
	}
}
