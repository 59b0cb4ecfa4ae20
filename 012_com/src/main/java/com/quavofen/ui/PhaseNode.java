package com.quavofen.ui;

import javax.swing.tree.DefaultMutableTreeNode;

/**
 * Node of the phase tree: a phase with its name, display text and group number, or a label node
 * (no phase name) shown before the sub-phases of a phase.
 */
public class PhaseNode extends DefaultMutableTreeNode
{
    private int groupId;
    private String phaseName;
    private String text;
    private String subPhaseLabel;
    private String parentPhase;
    private boolean label;
    private boolean disabled;

    /**
     * @param groupId number shown before the text of a top-level phase, -1 for none
     * @param subPhaseLabel text of the label node put before the first sub-phase, null for the default
     */
    public PhaseNode(int groupId, String phaseName, String text, String subPhaseLabel)
    {
        this.groupId = groupId;
        this.phaseName = phaseName;
        this.text = text;
        this.subPhaseLabel = subPhaseLabel;
    }

    /**
     * Creates a label node, which is no phase.
     */
    public PhaseNode(String labelText)
    {
        this.text = labelText;
        label = true;
    }

    public String getPhaseName()
    {
        return phaseName;
    }

    public boolean isLabel()
    {
        return label;
    }

    public String getSubPhaseLabel()
    {
        return subPhaseLabel;
    }

    public String getParentPhase()
    {
        return parentPhase;
    }

    public void setParentPhase(String parentPhase)
    {
        this.parentPhase = parentPhase;
    }

    public boolean isDisabled()
    {
        return disabled;
    }

    public void setDisabled(boolean disabled)
    {
        this.disabled = disabled;
    }

    public String toString()
    {
        return groupId > 0 ? groupId + ". " + text : text;
    }
}
