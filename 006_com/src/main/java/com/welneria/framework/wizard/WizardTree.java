/*
 * Presents wizard phases as WizardTreeNodes under a hidden root, with a map from phase name to
 * node that is used for lookups. Phases are added at the top level or as sub-phases. The first
 * sub-phase of a parent also adds a leading label node. getPreviousPhase and getNextPhase walk
 * siblings, skip nodes with no name or with the selected flag set, and climb to the parent through
 * each node's extra value. WizardSelectionModel calls resolvePath, canSelect and notifySelected
 * for each user selection. selectPhase sets suppressSelection so that selecting from code does not
 * call back into the wizard. Hover listeners are installed only while the tree is active.
 */
package com.welneria.framework.wizard;

import com.welneria.framework.gui.SwingUtils;
import com.jidesoft.swing.PartialLineBorder;

import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.swing.BorderFactory;
import javax.swing.JTree;
import javax.swing.UIManager;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreePath;

public class WizardTree extends JTree {

    private WizardPanel2 wizard;
    private DefaultTreeModel treeModel;
    private DefaultMutableTreeNode rootNode;
    /**
     * Keys are the names of phases and sub-phases; a null key can occur because addPhase accepts a
     * null name.
     */
    private Map phases = new HashMap();
    private boolean active;
    /**
     * Package-visible so that WizardTreeMotionListener can write it; clearHover resets it.
     */
    WizardTreeNode hoveredNode;
    private MouseListener exitListener;
    private MouseMotionListener motionListener;

    /**
     * True only while selectPhase sets the selection; during that time resolvePath returns paths
     * unchanged and notifySelected does not call the wizard.
     */
    private boolean suppressSelection = false;

    public WizardTree(WizardPanel2 wizard) {
        this.wizard = wizard;

        setBorder(BorderFactory.createCompoundBorder(
                new PartialLineBorder(UIManager.getColor("Separator.foreground"), 1, 4),
                BorderFactory.createEmptyBorder(4, 4, 4, 4)));

        treeModel = new DefaultTreeModel(rootNode = new DefaultMutableTreeNode());
        setModel(treeModel);

        setOpaque(false);
        setRootVisible(false);
        setShowsRootHandles(false);
        setCellRenderer(new NodeCellRenderer(this));
        setSelectionModel(new WizardSelectionModel(this));

        putClientProperty("JTree.lineStyle", "None");

        if (SwingUtils.isWindows()) {
            setUI(new WizardWindowsTreeUi());
        }

        // The tree starts disabled, and setActive(true) enables it and adds the hover listeners. A
        // toggle click count of 0 keeps clicks from expanding or collapsing rows.
        setEnabled(false);
        setToggleClickCount(0);
    }

    /**
     * The model is not notified here; refresh reports the structure change.
     */
    public void clear() {
        rootNode.removeAllChildren();
        phases.clear();
    }

    public void setPhaseEnabled(String phaseName, boolean enabled) {
        WizardTreeNode node = (WizardTreeNode) phases.get(phaseName);
        if (node != null) {
            node.setSelected(enabled);
        }
    }

    public boolean isPhaseDone(String phase) {
        WizardTreeNode node = getNode(phase);
        if (node != null) {
            return node.isSelected();
        }
        return false;
    }

    public boolean isWizardActive() {
        return wizard.canLeaveActivePanel();
    }

    public boolean isFocusable() {
        return false;
    }

    public void addPhase(String phaseName, String description, String extra) {
        // Top-level phases are numbered from 1 in the order they are added. Example: with two
        // children already present, the new node gets 3. A null name gets -1.
        int counter = (phaseName == null)? -1 : rootNode.getChildCount() + 1;
        WizardTreeNode node = new WizardTreeNode(counter, phaseName, description, extra);
        rootNode.add(node);
        if (phases.containsKey(phaseName)) {
            throw new RuntimeException("Phase name " + phaseName + " already contained in tree.");
        }
        phases.put(phaseName, node);
    }

    public void addSubPhase(String parentPhaseName, String phaseName, String description) {
        WizardTreeNode node = new WizardTreeNode(-1, phaseName, description, null);
        // The extra value holds the parent's name; getPreviousPhase, getNextPhase and canSelect
        // use it to reach the parent level. The parent must already be registered, or getNode
        // throws.
        node.setExtra(parentPhaseName);
        WizardTreeNode parent = getNode(parentPhaseName);
        // Before the first sub-phase, a label node is added that shows the parent's description,
        // or a default text if the parent has none.
        if (parent.getChildCount() == 0) {
            String parentDescription = parent.getDescription();
            parent.add(new WizardTreeNode((parentDescription == null)? "Advanced options:" : parentDescription));
        }
        parent.add(node);
        // Sub-phase names are not checked for duplicates, so repeating a name replaces its map
        // entry.
        phases.put(phaseName, node);
    }

    public List getPhasesUntil(String fromPhase, String untilPhase) {
        WizardTreeNode from = getNode(fromPhase);
        List visitedPhases = new ArrayList();

        // Preorder places each sub-phase right after its parent. Example: for phases A, B (with
        // sub-phase B1) and C, asking from A until C gives [A, B, B1]. If untilPhase never
        // appears, collection runs to the last node.
        Enumeration treeElements = rootNode.preorderEnumeration();
        boolean found = false;
        while (treeElements.hasMoreElements()) {
            Object element = treeElements.nextElement();
            // Skips the plain root node, which is not a WizardTreeNode.
            if (!(element instanceof WizardTreeNode)) {
                continue;
            }

            WizardTreeNode node = (WizardTreeNode) element;

            if (node.isHeader()) {
                continue;
            }

            if (!found) {
              if (node == from) {
                found = true;
              }
              else {
                continue;
              }
            }

            String name = node.getName();

            if (name.equals(untilPhase)) {
              break;
            }

            visitedPhases.add(name);
        }

        return visitedPhases;
    }

    public WizardTreeNode getHoveredNode() {
        return hoveredNode;
    }

    public boolean isSelectionSuppressed() {
        return suppressSelection;
    }

    /**
     * Lets the wizard redirect a selected phase to another phase, whose node must be registered or
     * getNode throws. Nodes with no name pass through unchanged.
     */
    public TreePath resolvePath(TreePath path) {
        if (!suppressSelection) {
            String name = ((WizardTreeNode) path.getLastPathComponent()).getName();
            if (name != null) {
                String resolvedPhase = wizard.resolvePhaseName(name);
                if (!name.equals(resolvedPhase)) {
                    WizardTreeNode resolvedNode = getNode(resolvedPhase);
                    path = new TreePath(resolvedNode.getPath());
                }
            }
        }
        return path;
    }

    public String getTopLevelPhase(String phaseName) {
        if (phaseName == null) {
            return null;
        }

        WizardTreeNode node = getNode(phaseName);
        // path[0] is the root, so path[1] is the top-level ancestor; for a top-level phase that
        // ancestor is the node itself.
        Object[] path = node.getPath();
        return ((WizardTreeNode) path[1]).getName();
    }

    public String getPreviousPhase(String fromPhase) {
        if (fromPhase == null) {
            return null;
        }
        
        String phase;
        WizardTreeNode fromNode = getNode(fromPhase);

        WizardTreeNode node = fromNode;
        // Steps back over earlier siblings, passing those with no name or with the selected flag
        // set. If none remain, it falls back to the node's extra value, which is the parent's name
        // for a sub-phase. Example: for top-level A, B and C with B flagged, the phase before C is
        // A.
        do {
            node = (WizardTreeNode) node.getPreviousSibling();
        } while (node != null && (node.getName() == null || node.isSelected()));

        if (node == null) {
            phase = fromNode.getExtra();
        }
        else {
            phase = node.getName();
        }

        if (phase == null) {
            return null;
        }

        // A phase the wizard does not allow is skipped by searching again from that phase.
        if (!wizard.isPhaseAllowed(phase)) {
            return getPreviousPhase(phase);
        }

        return phase;
    }

    public String getNextPhase(String fromPhase) {
        if (fromPhase == null) {
            return null;
        }
        
        WizardTreeNode fromNode = getNode(fromPhase);

        WizardTreeNode node = fromNode;
        // At the end of a sibling list, the search continues from the node named by the extra
        // value, so after a parent's last sub-phase it moves to the phase that follows the parent.
        // Unlike getPreviousPhase, this search does not ask whether the wizard allows the phase.
        do {
            node = (WizardTreeNode) node.getNextSibling();
        } while (node != null && (node.getName() == null || node.isSelected()));

        if (node == null) {
            String phase = fromNode.getExtra();
            if (phase != null) {
                return getNextPhase(phase);
            }
            return null;
        }

        return node.getName();
    }

    public boolean canSelect(WizardTreeNode node) {
        TreePath previousSelection = getSelectionPath();
        
        if (previousSelection == null) {
            return true;
        }

        int previousRow = getRowForPath(previousSelection);
        TreePath candidatePath = new TreePath(node.getPath());
        int candidateRow = getRowForPath(candidatePath);

        // Moving to a row at or above the current selection is allowed without asking. A move
        // further down is passed to the wizard with the candidate's extra value, or its name if
        // extra is null. Example: with row 2 selected and the candidate at row 5, the wizard
        // decides.
        if (previousRow >= candidateRow) {
            return true;
        }

        String phase = node.getExtra();
        if (phase == null) {
            phase = node.getName();
        }
        return wizard.canLeavePhase(phase);
    }

    public void refresh() {
        // Reports a full structural change after nodes are added or cleared, then expands the root
        // so the top-level phases show again.
        treeModel.nodeStructureChanged(rootNode);
        expandPath(new TreePath(rootNode));
    }

    public void selectPhase(String phase) {
        WizardTreeNode node = getNode(phase);
        TreePath path = new TreePath(node.getPath());
        // The finally block resets the flag even if setting the selection throws.
        suppressSelection = true;

        try {
            setSelectionPath(path);
        }
        finally {
            suppressSelection = false;
        }

        DefaultTreeModel model = (DefaultTreeModel) getModel();
        // Notifies the model that this node changed, so its row is redrawn with the new selection.
        model.nodeChanged(node);
    }

    public void notifySelected(String phase) {
        if (suppressSelection) {
            return;
        }

        wizard.goToPhase(phase);
    }

    public void setActive(boolean active) {
        // Only changes of state act here, so repeated calls with the same value do not add the
        // listeners twice.
        if (this.active && !active) {
            uninstallListeners();
            setEnabled(false);
        }
        if (!this.active && active) {
            installListeners();
            setEnabled(true);
        }

        this.active = active;
    }

    public List getVisibleChildren(String phaseName) {
        List list = new ArrayList();

        WizardTreeNode node = (WizardTreeNode) phases.get(phaseName);

        for (int i = 0; i < node.getChildCount(); i++) {
            WizardTreeNode child = (WizardTreeNode) node.getChildAt(i);
            if (child.isHeader()) {
                continue;
            }
            list.add(child);
        }

        return list;
    }

    private WizardTreeNode getNode(String phase) {
        WizardTreeNode node = (WizardTreeNode) phases.get(phase);
        if (node == null) {
            throw new RuntimeException("Phase name " + phase + " is not contained in tree.");
        }
        return node;
    }

    private void installListeners() {
        exitListener = new WizardTreeExitListener(this);
        motionListener = new WizardTreeMotionListener(this);
        addMouseListener(exitListener);
        addMouseMotionListener(motionListener);
    }

    final void clearHover() {
        if (hoveredNode != null) {
            hoveredNode = null;
            // Repaints only when a hover was actually cleared.
            repaint();
        }
    }

    private void uninstallListeners() {
        removeMouseListener(exitListener);
        removeMouseMotionListener(motionListener);
        // Clears the hover so that no row stays highlighted after the tree is deactivated.
        clearHover();
    }
}
