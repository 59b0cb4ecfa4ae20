/*
 * Shows merged dominating references either from objects up to GC roots or from roots down to
 * objects, as chosen in a combo box. reload asks the snapshot data cache for the matching result
 * and passes it to showResult. When the direction changes, the listener saves the old direction's
 * top-level nodes and tree state. For the new direction it restores saved nodes from the same
 * session stamp and otherwise reloads. lastDirection records which direction the shown data
 * belongs to, and isStale compares it with the selection; resetCache clears it along with every
 * saved snapshot.
 */
package com.zendeno.frontend.heapwalker.dominator;

import com.welneria.framework.gui.ComponentFactory;
import com.welneria.framework.gui.ComponentGroup;
import com.welneria.framework.gui.TreeStates;
import com.zendeno.core.messages.ReferenceMode;
import com.zendeno.core.heap.snapshot.aggregation.AggregateKey;
import com.zendeno.core.heap.snapshot.aggregation.ObjectSetResult;
import com.zendeno.frontend.heapwalker.HeapWalkerView;
import com.zendeno.frontend.heapwalker.views.HeapWalkerContext;
import com.zendeno.frontend.heapwalker.SnapshotDataCache;
import com.zendeno.frontend.views.details.MergedDominatorsView;
import com.zendeno.frontend.views.details.MergedReferencesView;
import com.zendeno.frontend.heapwalker.views.references.ReferencesPanel;
import com.zendeno.frontend.heapwalker.views.state.StateSnapshot;
import com.zendeno.frontend.widgets.ViewColumn;
import com.zendeno.frontend.calltree.DescriptionKeys;
import com.zendeno.frontend.treelegend.LegendEntry;
import com.zendeno.frontend.treelegend.LegendSection;
import com.zendeno.frontend.widgets.StatusInfo;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.event.ItemEvent;
import java.util.ArrayList;
import java.util.EnumMap;
import java.util.Enumeration;
import java.util.List;
import java.util.Map;

import javax.swing.Box;
import javax.swing.DefaultListCellRenderer;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTree;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.TreeCellRenderer;

import net.miginfocom.swing.MigLayout;

public class MergedDominatorView extends AbstractDominatorView
{
	/**
	 * Component name given to the direction combo box in initComponents, so the box can be found
	 * by name.
	 */
	public static final String DIRECTION_DROP_DOWN_NAME = "dominatorDirectionDropDown";
	
	private static final String dominatingKey = "dominating";
	private JComboBox<DominatorDirection> directionBox;
	
	/**
	 * Direction the current tree was built for; null means unknown, which makes isStale return
	 * true.
	 */
	private DominatorDirection lastDirection;
	/**
	 * Holds at most one saved tree per direction; an entry is written when that direction is
	 * deselected.
	 */
	private EnumMap<DominatorDirection, ChildSnapshot> snapshots = new EnumMap<>(DominatorDirection.class);
	
	public MergedDominatorView(ReferencesPanel modeToggle, HeapWalkerView parent)
	{
		super(modeToggle, parent);
		setName("Merged dominating references");
	}
	
	@Override
	public void reload()
	{
		SnapshotDataCache snapshotData = getProfilingSession().getCurrentView();
		ObjectSetResult result;
		DominatorDirection direction = getDirection2();
		switch (direction)
		{
		case OBJECTS_TO_ROOTS:
			result = snapshotData.getDominatingReferences();
			break;
		case ROOTS_TO_OBJECTS:
			result = snapshotData.getReverseDominatingReferences();
			break;
		default:
			throw new IllegalStateException(direction.name());
		}
		showResult(result);
	}
	
	@Override
	protected TreeCellRenderer createCellRenderer()
	{
		return new DominatorTreeCellRenderer(this);
	}
	
	@Override
	public void addLegendEntries(LegendSection section)
	{
		section.addEntry(LegendEntry.ofIcon(DescriptionKeys.REFERENCED_TOP_LEVEL, "Referenced top-level objects",
				"The number of the the objects in the current object set that are prevented from being garbage collected "
				+ "exclusively by the selected path. If you invoke the \"Use referenced objects\" selection action, this is the number of objects "
				+ "that will be in the new object set."));
	}

	@Override
	protected String getRequestTitle()
	{
		return dominatingKey;
	}
	
	@Override
	public void resetCache(boolean isRefreshable)
	{
		// The snapshots belong to the old cache data, so they are cleared together with
		// lastDirection.
		super.resetCache(isRefreshable);
		
		lastDirection = null;
		snapshots.clear();
	}
	
	@Override
	public void saveState(StateSnapshot s)
	{
		super.saveState(s);
		
		s.setDirection(getDirection2());
	}
	
	@Override
	protected boolean isComboHidden()
	{
		return true;
	}
	
	@Override
	public String getIdentifier()
	{
		return dominatingKey;
	}
	
	@Override
	protected void initComponents()
	{
		// Created before the base initialization runs, so overridden methods that read
		// directionBox, such as addControls or getDirection2, find it set if called from there.
		// JComboBox selects the first constant, objects-to-roots, by default.
		directionBox = new JComboBox<>(DominatorDirection.values());
		directionBox.setRenderer(new DefaultListCellRenderer());
		directionBox.setName(DIRECTION_DROP_DOWN_NAME);
		
		super.initComponents();
	}
	
	@Override
	protected void layoutComponents()
	{
		super.layoutComponents();
		
		getBodyPanel().add(createHelpPanel(), BorderLayout.SOUTH);
	}
	
	@Override
	protected void addListeners()
	{
		super.addListeners();
		
		// Swing fires DESELECTED for the old item before SELECTED for the new one, so the old
		// direction's tree is saved before the new one is shown.
		directionBox.addItemListener(e ->
		{
			if (!isSuppressed())
			{
				DominatorDirection direction = (DominatorDirection) e.getItem();
				switch (e.getStateChange())
				{
				case ItemEvent.SELECTED:
					ChildSnapshot snapshot = snapshots.get(direction);
					// A snapshot taken under another session stamp is ignored, and the view
					// reloads instead.
					if (snapshot != null && snapshot.mode == getSessionStamp())
					{
						// An identity path mapper works here because the same node objects are put
						// back under the root.
						snapshot.restore(getTree(), (path, model) -> path);
					}
					else
					{
						reload();
					}
					break;
				case ItemEvent.DESELECTED:
					snapshots.put(direction, new ChildSnapshot(getTree(), getSessionStamp()));
					break;
				}
				resetAnnotations();
			}
		});
	}
	
	@Override
	protected synchronized void applyState(boolean isActiveView)
	{
		super.applyState(isActiveView);
		
		// Only the active view records its direction; an inactive view keeps null, so isStale
		// reports it as stale.
		if (isActiveView)
		{
			lastDirection = getDirection2();
		}
		else
		{
			lastDirection = null;
		}
	}
	
	@Override
	protected MergedReferencesView createDetailRequest(List<AggregateKey[]> aggregateKeys, ReferenceMode mode, String description,
			HeapWalkerContext parent)
	{
		return new MergedDominatorsView(aggregateKeys, mode, getDirection2(), description, parent);
	}
	
	@Override
	protected void restoreState(StateSnapshot s)
	{
		super.restoreState(s);

		// Set before the item is selected, so isStale treats the restored direction as current;
		// the selection change still reaches the item listener unless it is suppressed.
		lastDirection = s.getDirection();
		directionBox.setSelectedItem(s.getDirection());
	}
	
	@Override
	protected boolean isStale()
	{
		return super.isStale() || lastDirection != getDirection2();
	}
	
	@Override
	public void setControlsEnabled(boolean enabled)
	{
		super.setControlsEnabled(enabled);
		
		directionBox.setEnabled(enabled);
	}
	
	@Override
	public void addControls(Box controlBox)
	{
		super.addControls(controlBox);
		
		controlBox.add(directionBox);
	}
	
	public DominatorDirection getDirection2()
	{
		return(DominatorDirection) directionBox.getSelectedItem();
	}
	
	@Override
	protected void fillAggregationParam(Map<String, String> params)
	{
		// Sends the label from toString, e.g. "Objects to GC roots", not the enum name.
		params.put("dominatorDirection", getDirection2().toString());
	}
	
	private JPanel createHelpPanel()
	{
		JPanel helpPanel = new JPanel(new MigLayout("", "[]"));
		helpPanel.setBackground(Color.WHITE);
		
		ComponentFactory.addRow(new JLabel("All references may be transitive"), helpPanel,
				"The reference arrows may not express a direct reference between the two classes, but there may be other "
						+ "classes in between that hold non-dominating references. See the help on the "
						+ ComponentGroup.linkText("biggest objects view", "zendeno.heapWalker") + " for an explanation of dominating references.");
		
		return helpPanel;
	}
	
	@Override
	protected StatusInfo createView()
	{
		// Without refreshable data, the view shows a status message with the not-available icon
		// instead of the tree.
		if (getProfilingSession().isRefreshable())
		{
			return super.createView();
		}
		else
		{
			return new StatusInfo("This view is not available when retained size calculation has been disabled", null, ViewColumn.notAvailableIcon);
		}
	}

	// Remembers the top-level nodes of the tree for one direction so they can be restored when switching back
	private static class ChildSnapshot extends TreeStates.SavedState
	{
		/**
		 * The same node objects the root held when the snapshot was taken, so their subtrees come
		 * back unchanged.
		 */
		private List<ReferenceNode> children = new ArrayList<>();
		/**
		 * Session stamp at the time of the snapshot, compared with getSessionStamp before
		 * restoring.
		 */
		private int mode;

		public ChildSnapshot(JTree tree, int mode)
		{
			super(tree);
			this.mode = mode;

			// Records only the root's direct children; deeper structure comes back inside those
			// nodes.
			Enumeration enumeration = ((DefaultMutableTreeNode) tree.getModel().getRoot()).children();
			while (enumeration.hasMoreElements())
			{
				children.add((ReferenceNode)enumeration.nextElement());
			}
		}

		@Override
		public void restore(JTree tree, TreeStates.PathMapper pathMapper)
		{
			ReferenceTreeModel model = (ReferenceTreeModel)tree.getModel();
			RootReferenceNode root = model.getRootNode();
			// The live model's root is emptied and refilled, then nodeStructureChanged makes the
			// tree rebuild before the base class reapplies its saved state.
			root.removeAllChildren();

			for (ReferenceNode child : children)
			{
				root.add(child);
			}

			model.nodeStructureChanged(root);

			super.restore(tree, pathMapper);
		}
	}

}
