/*
 * Sidebar tree of wizard phases. Top-level phases hang under a hidden root, and sub-phases sit
 * under their parent after a small label node. Phase names index the nodes in a map, and lookups
 * through getNode throw for unknown names. Navigation helpers walk sibling and preorder order for
 * the wizard, and the Wizard is asked about phase mapping, leaving the current page and which
 * phases may be selected. The selecting flag marks programmatic selection, so that neither phase
 * mapping nor the callback to the wizard happens a second time.
 */
package com.quavofen.ui;

import com.app.ui.LookAndFeelUtils;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionAdapter;
import java.awt.event.MouseMotionListener;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.swing.BorderFactory;
import javax.swing.JTree;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreePath;

public class PhaseTree extends JTree
{
    private Wizard wizard;
    private DefaultTreeModel treeModel;

    private DefaultMutableTreeNode rootNode;
    /**
     * Keyed by phase name; the rest-mode placeholder is stored under a null key.
     */
    private Map<String, PhaseNode> nodes = new HashMap<String, PhaseNode>();
    /**
     * Tracks whether the hover listeners are installed, kept apart from the component's own
     * enabled state.
     */
    private boolean enabled;
    /**
     * Node under the mouse, read by the cell renderer to draw the hover highlight.
     */
    private PhaseNode hovered;
    private MouseListener mouseListener;
    private MouseMotionListener mouseMotionListener;
    /**
     * True only while selectPhase runs, so resolvePath and onPhaseSelected treat the resulting
     * selection change as already handled.
     */
    private boolean selecting = false;

    public PhaseTree(Wizard wizard)
    {
        this.wizard = wizard;
        setBorder(BorderFactory.createEmptyBorder(4, 0, 4, 0));

        treeModel = new DefaultTreeModel(rootNode = new DefaultMutableTreeNode());
        setModel(treeModel);
        setOpaque(false);
        setRootVisible(false);
        setShowsRootHandles(false);
        setCellRenderer(new PhaseTreeCellRenderer(this));
        setSelectionModel(new PhaseSelectionModel(this));
        putClientProperty("JTree.lineStyle", "None");

        // The custom UI is used only under the Windows look and feel.
        if (LookAndFeelUtils.isWindows())
        {
            setUI(new PhaseTreeUI());
        }

        // Starts disabled; setTreeActive enables it and installs the mouse listeners.
        setEnabled(false);
        // A toggle count of 0 stops clicks from expanding or collapsing groups, because the
        // selection model drives expansion instead.
        setToggleClickCount(0);
    }

    /**
     * The model is not notified here; Wizard.rebuild later refreshes the tree through
     * createSidebar.
     */
    public void clearNodes() {
        rootNode.removeAllChildren();
        nodes.clear();
    }

    public void setPhaseEnabled(String phaseName, boolean enabled)
    {
        PhaseNode node = nodes.get(phaseName);
        if (node != null)
        {
            node.setDisabled(enabled);
        }
    }

    public boolean isPhaseHidden(String phaseName)
    {
        PhaseNode node = getNode(phaseName);
        if (node != null)
        {
            return node.isDisabled();
        }

        return false;
    }

    public boolean canNavigate() {
        return wizard.canLeaveCurrentPage();
    }

    @Override
    public boolean isFocusable() {
        return false;
    }

    public void addPhase(String childName, String text, String description)
    {
        // Top-level phases are numbered from 1 in insertion order, so with two phases already
        // added the third gets group 3; a null name, used for the rest placeholder, gets -1.
        int groupId = childName == null ? -1 : rootNode.getChildCount() + 1;
        PhaseNode node = new PhaseNode(groupId, childName, text, description);
        rootNode.add(node);

        // A duplicate top-level name throws RuntimeException.
        if (!nodes.containsKey(childName))
        {
            nodes.put(childName, node);
        }
        else
        {
            throw new RuntimeException("Phase name " + childName + " already contained in tree.");
        }
    }

    public void addAdvancedPhase(String parentName, String childName, String text)
    {
        PhaseNode child = new PhaseNode(-1, childName, text, null);
        child.setParentPhase(parentName);

        // Throws when the parent name is unknown.
        PhaseNode parent = getNode(parentName);

        // the first sub-phase is preceded by a label node
        if (parent.getChildCount() == 0)
        {
            String parentText = parent.getSubPhaseLabel();
            if (parentText == null)
            {
                parentText = "Advanced options:";
            }

            parent.add(new PhaseNode(parentText));
        }

        parent.add(child);
        // Sub-phase names are stored without a duplicate check, so a repeated name replaces the
        // map entry.
        nodes.put(childName, child);
    }

    /**
     * Returns phaseA and every named phase after it in preorder, up to but excluding phaseB,
     * skipping labels. With top-level A, B (sub-phases B1, B2) and C, asking for A to C gives [A,
     * B, B1, B2]. If phaseB never appears, the list runs to the end.
     */
    public List<String> getPhasesBetween(String phaseA, String phaseB)
    {
        PhaseNode phaseNodeA = getNode(phaseA);
        List<String> list = new ArrayList<String>();

        Enumeration enumeration = rootNode.preorderEnumeration();
        boolean collect = false;
        while (enumeration.hasMoreElements())
        {
            Object obj = enumeration.nextElement();
            // The root is a plain DefaultMutableTreeNode, not a PhaseNode.
            if (!(obj instanceof PhaseNode)) continue;

            PhaseNode phaseNode = (PhaseNode)obj;
            if (phaseNode.isLabel()) continue;

            if (!collect)
            {
                if (phaseNode != phaseNodeA) continue;
                collect = true;
            }

            String phase = phaseNode.getPhaseName();
            if (phase.equals(phaseB)) break;

            list.add(phase);
        }

        return list;
    }

    public PhaseNode getHoveredNode() {
        return hovered;
    }

    public boolean isSelecting() {
        return selecting;
    }

    /**
     * Lets the wizard redirect a user's click to another phase through mapPhase; programmatic
     * selections are kept as given.
     */
    public TreePath resolvePath(TreePath path)
    {
        if (!selecting)
        {
            PhaseNode selection = (PhaseNode)path.getLastPathComponent();
            String phaseName = selection.getPhaseName();
            if (phaseName != null)
            {
                String mappedPhase = wizard.mapPhase(phaseName);
                if (!phaseName.equals(mappedPhase))
                {
                    return new TreePath(getNode(mappedPhase).getPath());
                }
            }
        }
        

        return path;
    }

    public String getTopLevelPhase(String childName)
    {
        if (childName == null) {
            return null;
        }
        
        PhaseNode child = getNode(childName);
        // Index 0 is the hidden root, so index 1 is the top-level ancestor, or the node itself
        // when it is top-level.
        PhaseNode group = (PhaseNode)child.getPath()[1];
        return group.getPhaseName();
    }

    /**
     * Steps back over siblings, skipping those with a null name or that are disabled. With none
     * left it returns the parent phase, which is null for a top-level node. If the wizard rejects
     * the candidate through isPhaseSelectable, the search repeats from there.
     */
    public String getPreviousPhase(String currentPhase)
    {
        if (currentPhase == null) {
            return null;
        }

        PhaseNode selectedNode = getNode(currentPhase);
        PhaseNode node = selectedNode;
        do
        {
            node = (PhaseNode)node.getPreviousSibling();
        }
        while ((node != null) && ((node.getPhaseName() == null) || node.isDisabled()));

        String result;
        if (node == null) {
            result = selectedNode.getParentPhase();
        } else {
            result = node.getPhaseName();
        }

        if (result == null) {
            return null;
        }

        if (!wizard.isPhaseSelectable(result)) {
            return getPreviousPhase(result);
        }

        return result;
    }

    /**
     * Moves to the next named, enabled sibling. At the end of a sub-phase list it continues from
     * the parent's next phase, and at the end of the top level it returns null. It never descends
     * into sub-phases, so a top-level phase is followed by the next top-level phase.
     */
    public String getNextPhase(String currentPhase)
    {
        if (currentPhase == null) {
            return null;
        }

        PhaseNode selectedNode = getNode(currentPhase);
        PhaseNode node = selectedNode;
        do
        {
            node = (PhaseNode)node.getNextSibling();
        }
        while ((node != null) && ((node.getPhaseName() == null) || node.isDisabled()));

        if (node == null)
        {
            String parentName = selectedNode.getParentPhase();
            if (parentName != null) {
                return getNextPhase(parentName);
            }

            return null;
        }

        return node.getPhaseName();
    }

    /**
     * A move to the same or an earlier row is allowed. A forward move asks the wizard, using the
     * parent phase for sub-phases, whether the pages in between are ready.
     */
    public boolean canSelect(PhaseNode newSelectionNode)
    {
        TreePath oldSelection = getSelectionPath();
        if (oldSelection == null)
        {
            return true;
        }

        // going back is always allowed
        if (getRowForPath(oldSelection) >= getRowForPath(new TreePath(newSelectionNode.getPath()))) {
           return true;
        }

        String repeatPhase = newSelectionNode.getParentPhase();
        if (repeatPhase == null)
        {
            repeatPhase = newSelectionNode.getPhaseName();
        }

        return wizard.canGoTo(repeatPhase);
    }

    public void refreshTree()
    {
        // Rebuilds the view from the nodes, then expands the root so the top-level phases show
        // even though the root is hidden.
        treeModel.nodeStructureChanged(rootNode);
        expandPath(new TreePath(rootNode));
    }

    /**
     * The flag set around setSelectionPath makes the model skip mapping and keeps it from calling
     * back into the wizard, which already knows the phase; nodeChanged then repaints the node.
     */
    public void selectPhase(String phaseName)
    {
        PhaseNode node = getNode(phaseName);
        TreePath treePath = new TreePath(node.getPath());
        selecting = true;
        try
        {
            setSelectionPath(treePath);
        }
        finally
        {
            selecting = false;
        }
        ((DefaultTreeModel)getModel()).nodeChanged(node);
    }

    public void onPhaseSelected(String path)
    {
        if (selecting) return;
        wizard.selectPhase(path);
    }

    /**
     * Acts only on transitions, so repeated calls with the same value never add listeners twice.
     */
    public void setTreeActive(boolean active)
    {
        if (enabled && !active)
        {
            removeListeners();
            setEnabled(false);
        }

        if (!enabled && active)
        {
            installListeners();
            setEnabled(true);
        }

        enabled = active;
    }

    /**
     * Returns the direct children of a phase, leaving labels out.
     */
    public List<PhaseNode> getVisibleChildren(String phaseName)
    {
        List<PhaseNode> visibleChildren = new ArrayList<PhaseNode>();
        PhaseNode parent = nodes.get(phaseName);
        for (int i = 0; i < parent.getChildCount(); i++)
        {
            PhaseNode child = (PhaseNode)parent.getChildAt(i);
            if (!child.isLabel())
            {
                visibleChildren.add(child);
            }
        }

        return visibleChildren;
    }

    private PhaseNode getNode(String phaseName)
    {
        PhaseNode node = nodes.get(phaseName);
        if (node == null)
        {
            throw new RuntimeException("Phase name " + phaseName + " is not contained in tree.");
        }

        return node;
    }

    private void installListeners()
    {
        // Clears the hover highlight when the mouse leaves the tree.
        mouseListener = new MouseAdapter()
        {
            public void mouseExited(MouseEvent mouseEvent)
            {
                clearHover();
            }
        };

        mouseMotionListener = new MouseMotionAdapter()
        {
            public void mouseMoved(MouseEvent mouseEvent)
            {
                TreePath path = getPathForLocation(mouseEvent.getX(), mouseEvent.getY());

                if (path != null)
                {
                    PhaseNode hovered = (PhaseNode)path.getLastPathComponent();
                    // Repaints only when the hovered node changes, not on every motion event.
                    if (hovered != PhaseTree.this.hovered)
                    {
                        PhaseTree.this.hovered = hovered;
                        repaint();
                    }
                }
                else
                {
                    clearHover();
                }
            }
        };

        addMouseListener(mouseListener);
        addMouseMotionListener(mouseMotionListener);
    }

    private void clearHover() {
        if (hovered != null) {
            hovered = null;
            repaint();
        }
    }

    private void removeListeners() {
        removeMouseListener(mouseListener);
        removeMouseMotionListener(mouseMotionListener);
        clearHover();
    }
}
