/*
 * Builds the options dialog shown before a heap snapshot is taken, and exposes the user's choices
 * through getters. createMainPanel and the getters use the controls that createComponents creates,
 * so createComponents has to run first. The controls are laid out in a recording section and a
 * collapsible overhead section. Each time the dialog is shown, setDialogVisible asks the active
 * session's agent connection whether primitive data can be recorded. It resets that box only when
 * availability has changed, expands the overhead section when an overhead option is off, and
 * refreshes the hint text before sizing the dialog.
 */
package com.zendeno.frontend.heapsnapshot;

import com.welneria.framework.gui.CollapseToggle;
import com.welneria.framework.gui.DialogBase;
import com.welneria.framework.gui.EditorUiUtils;
import com.welneria.framework.gui.HelpText;
import com.welneria.framework.gui.MultiLineLabel;
import com.welneria.framework.gui.SizeConstants;
import com.zendeno.core.agent.AgentConnection;
import com.zendeno.frontend.FrontendContext;
import com.zendeno.frontend.dialogs.settings.memory.references.ReferenceType;
import com.zendeno.frontend.dialogs.settings.memory.references.ReferenceTypeSelector;
import com.zendeno.frontend.heapsnapshot.ui.tree.ReferenceViewType;
import com.zendeno.frontend.views.base.dialogs.OptionsDialog;

import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JPanel;

import net.miginfocom.swing.MigLayout;

public class HeapSnapshotOptionsPanel extends OptionsDialog
{
    /**
     * Assigned to the check boxes with setName, so each box can be looked up by name regardless of
     * its label text.
     */
    public static final String SELECT_RECORDED_CHECKBOX_NAME = "selectRecordedCheckBox";

    public static final String RECORD_PRIMITIVE_CHECKBOX_NAME = "recordPrimitiveCheckBox";

    public static final String CALCULATE_RETAINED_CHECKBOX_NAME = "calculateRetainedSizesCheckBox";

    /**
     * Reused inside RETAINED_SIZES_NOTE, so the help text quotes the check box label exactly.
     */
    public static final String FULL_GC_LABEL = "Perform full GC in heap snapshot";

    /**
     * HTML help text for the retained-sizes box. The "<p>" markup starts a second paragraph, and
     * the view name comes from ReferenceViewType.MERGED_DOMINATING.toString() when the class is
     * initialized.
     */
    public static final String RETAINED_SIZES_NOTE = "" +
            "You can choose not to calculate retained sizes in order to save memory and speed up the heap snapshot calculation. The \"Biggest objects\" " +
            "view and the \"" + ReferenceViewType.MERGED_DOMINATING.toString() + "\" will not be " +
            "available in that case." +
            "<p>" +
            "Retained sizes can only be calculated if the \"" +
            FULL_GC_LABEL + "\" check box is selected.</p>";

    private static final String HEAP_WALKER_HINT = "Initially, the heap walker will show only those objects "
            + "that have been recorded in the dynamic memory view section.";

    /**
     * Appended to HEAP_WALKER_HINT by updateHintText when the session does not record array
     * allocations; the leading space separates the two sentences.
     */
    private static final String ARRAY_ALLOCATION_NOTE = " Note that array allocations have not been recorded,"
            + " because you are profiling in attach mode.";

    /**
     * Returned by getPreferredDialogWidth in place of a pixel width, while the height is fixed at
     * PREFERRED_HEIGHT.
     */
    private static final int UNSPECIFIED_SIZE = -1;
    private static final int PREFERRED_HEIGHT = 460;

    private JCheckBox selectRecordedBox;

    private MultiLineLabel walkerHintLabel;

    private JCheckBox fullGcBox;
    /**
     * Reference-type selector placed under the full GC box; every is...RefsIncluded getter reads
     * from it.
     */
    private ReferenceTypeSelector fullGcBinding;

    private JCheckBox recordPrimitiveBox;

    private JCheckBox calculateRetainedBox;

    /**
     * Primitive-data availability seen at the previous showing. It starts false, so a first
     * showing with data available unchecks the primitive box, while a first showing without it
     * keeps the box's default check.
     */
    private boolean lastPrimitiveAvailable = false;

    private CollapseToggle overheadToggle;

    public HeapSnapshotOptionsPanel(FrontendContext frontendContext)
    {
        super(frontendContext, "Heap Snapshot Options");
    }

    /**
     * Disabling also clears the selection and sets an explanatory tooltip, so a disabled box does
     * not keep reporting an earlier true. Enabling removes the tooltip but leaves the box
     * unchecked.
     */
    public void setSelectRecordedAvailable(boolean b)
    {
        selectRecordedBox.setEnabled(b);
        if (!b)
        {
            selectRecordedBox.setSelected(false);
            selectRecordedBox.setToolTipText("No allocations have been recorded in the dynamic " +
                    "memory views");
        } 
        else
        {
            selectRecordedBox.setToolTipText(null);
        }
    }

    public boolean isFullGcSelected()
    {
        return fullGcBox.isSelected();
    }

    public boolean isWeakRefsIncluded()
    {
        return isReferenceTypeIncluded(ReferenceType.WEAK);
    }

    public boolean isSoftRefsIncluded()
    {
        return isReferenceTypeIncluded(ReferenceType.SOFT);
    }

    public boolean isPhantomRefsIncluded()
    {
        return isReferenceTypeIncluded(ReferenceType.PHANTOM);
    }

    public boolean isFinalizerRefsIncluded()
    {
        return isReferenceTypeIncluded(ReferenceType.FINALIZER);
    }

    public boolean isSelectRecordedSelected()
    {
        return selectRecordedBox.isSelected();
    }

    public boolean isRecordPrimitiveSelected()
    {
        return recordPrimitiveBox.isSelected();
    }

    public void setSelectRecordedChecked(boolean b)
    {
        selectRecordedBox.setSelected(b);
    }

    public boolean isCalculateRetainedSelected()
    {
        return calculateRetainedBox.isSelected();
    }

    @Override
    protected int getPreferredDialogWidth()
    {
        return UNSPECIFIED_SIZE;
    }

    @Override
    protected int getPreferredDialogHeight()
    {
        return PREFERRED_HEIGHT;
    }

    @Override
    protected boolean allowsResize()
    {
        return false;
    }

    @Override
    protected void createComponents()
    {
        // The base components are created first. The dialog's own check boxes then start selected,
        // except selectRecordedBox.
        super.createComponents();

        selectRecordedBox = new JCheckBox("Select recorded objects", false);
        selectRecordedBox.setName(SELECT_RECORDED_CHECKBOX_NAME);

        walkerHintLabel = new MultiLineLabel();
        walkerHintLabel.applyHintStyle();

        fullGcBox = new JCheckBox(FULL_GC_LABEL, true);
        // Both the reference-type selector and calculateRetainedBox are passed with fullGcBox to
        // EditorUiUtils.bindEnabled, tying them to the full GC box; the help note states that
        // retained sizes need a full GC.
        fullGcBinding = EditorUiUtils.bindEnabled(new ReferenceTypeSelector(), fullGcBox);

        recordPrimitiveBox = new JCheckBox("Record primitive data", true);
        recordPrimitiveBox.setName(RECORD_PRIMITIVE_CHECKBOX_NAME);

        calculateRetainedBox = EditorUiUtils.bindEnabled(new JCheckBox("Calculate retained sizes", true), fullGcBox);
        calculateRetainedBox.setName(CALCULATE_RETAINED_CHECKBOX_NAME);

        // Reads the active session, so a session must already be active when the components are
        // created.
        updateHintText();
    }

    private void updateHintText()
    {
        // getActiveSession() must return a session here. With array allocations recorded the hint
        // is shown alone; otherwise the attach-mode note is appended.
        if (getFrontendContext().getActiveSession().recordsArrayAllocations())
        {
            walkerHintLabel.setText(HEAP_WALKER_HINT);
        } 
        else
        {
            walkerHintLabel.setText(HEAP_WALKER_HINT + ARRAY_ALLOCATION_NOTE);
        }
    }

    @Override
    protected JComponent createMainPanel()
    {
        // One growing, filling column with "wrap", so the recording panel, the toggle and the
        // overhead panel stack as separate rows.
        JPanel contentPanel = new JPanel(new MigLayout("insets 0, wrap, hidemode 2", "[grow, fill]"));

        JPanel recordingPanel = buildRecordingPanel();
        contentPanel.add(recordingPanel);

        JPanel overheadPanel = buildOverheadPanel();
        // The anonymous subclass only supplies the toggle's button texts. The overhead panel is
        // handed to the toggle and is also added to the layout right after it.
        overheadToggle = new CollapseToggle(overheadPanel)
        {
            @Override
            protected String getExpandText()
            {
                return "Show Overhead Options";
            }

            @Override
            protected String getCollapseText()
            {
                return "Hide Overhead Options";
            }
        };

        // "newline para" starts a new row with a paragraph-sized gap above the toggle.
        contentPanel.add(overheadToggle, "newline para");
        contentPanel.add(overheadPanel, "growx");

        return contentPanel;
    }

    @Override
    protected DialogBase.ToolbarPosition getToolbarPosition()
    {
        return DialogBase.ToolbarPosition.FULL;
    }

    private JPanel buildRecordingPanel()
    {
        JPanel recordingPanel = new JPanel(new MigLayout("insets 0, wrap", "[grow]"));

        recordingPanel.add(selectRecordedBox);
        // The hint label is passed with selectRecordedBox to bindComponentEnabled. The returned
        // component is what gets added, indented by the check box indent so it lines up under the
        // box text.
        JComponent label = EditorUiUtils.bindComponentEnabled(walkerHintLabel, selectRecordedBox);
        recordingPanel.add(label, "growx, gapleft " + SizeConstants.CHECK_BOX_INDENT);
        // The full GC box starts a new row with a paragraph gap, and its help explains why the
        // heap walker can show lower counts than the dynamic memory views.
        HelpText.addWithHelp(fullGcBox, "newline para", recordingPanel, "Unreferenced objects are " +
                "not shown by the heap walker even if no full GC is performed." +
                "<p>" +
                "This is why the dynamic memory views usually show higher instance " +
                "counts than the heap walker." +
                "</p> ");
        // Indented one pixel further than the hint label, placing the reference-type selector
        // under the full GC box text.
        recordingPanel.add(fullGcBinding, "gapleft " + (SizeConstants.CHECK_BOX_INDENT + 1));
        return recordingPanel;
    }

    private JPanel buildOverheadPanel()
    {
        // The top inset is left at the default ("n"), the other three are zero, and there are two
        // row constraints, one per check box.
        JPanel overheadPanel = new JPanel(new MigLayout("insets n 0 0 0, wrap",
                "[grow]", "[][]"));

        // "sgx options" puts both overhead check boxes into one horizontal size group, so they get
        // equal widths.
        HelpText.addWithHelp(calculateRetainedBox,
                "sgx options", overheadPanel,
                RETAINED_SIZES_NOTE);
        HelpText.addWithHelp(recordPrimitiveBox, "sgx options", overheadPanel, "If this option is selected, the heap walker will "
                + "record primitive data and display "
                + "string values and values of primitive fields in the reference views." +
                "<p> " +
                "Deselecting this option " +
                "will save memory and is advisable if you experience memory problems when taking " +
                "heap snapshot. If primitive data is not recorded, it will be requested " +
                "on demand in a live session, depending on whether the object still exists. In " +
                "that case, the data may not be the same as at the time of the heap snapshot." +
                "</p>" +
                "<p>" +
                "This option is only visible when you profile with Java 1.6+ (JVMTI 1.1). With " +
                "Java 1.5 (JVMTI 1.0), primitive data cannot be recorded." +
                "</p>");
        return overheadPanel;
    }

    @Override
    public void setDialogVisible(boolean show)
    {
        // Everything before the base call prepares the content for showing; hiding goes straight
        // to the base call.
        if (show)
        {
            AgentConnection agentConnection = getFrontendContext().getActiveSession().getAgentConnection();

            // Without agent support the primitive box is hidden. Its selection is left as it was
            // and still counts in the overhead check below.
            boolean primitiveSupported = agentConnection.supportsPrimitiveData();
            recordPrimitiveBox.setVisible(primitiveSupported);
            if (primitiveSupported)
            {
                boolean primitiveAvailable = agentConnection.isPrimitiveDataAvailable();
                // The selection is reset only when availability differs from the last showing, so
                // a user's choice survives reopening. Example: if data is available at the first
                // show, last is false, which differs, so the box is unchecked and last becomes
                // true. At the next show with true, the user's pick is kept.
                if (lastPrimitiveAvailable != primitiveAvailable)
                {
                    recordPrimitiveBox.setSelected(!primitiveAvailable);
                    lastPrimitiveAvailable = primitiveAvailable;
                }
            }

            // The overhead section is expanded when either overhead box is unchecked, so a
            // non-default overhead choice is in view. With both checked, the defaults, it
            // collapses.
            boolean overheadOptionsVisible = recordPrimitiveBox.isSelected()
                    && calculateRetainedBox.isSelected();
            overheadToggle.setExpanded(!overheadOptionsVisible);

            updateHintText();

            // Size and location are recomputed after visibility and hint text change, and before
            // the base shows the dialog.
            adjustSize();

            adjustLocation();
        }

        super.setDialogVisible(show);
    }

    @Override
    protected String getHelpTopic()
    {
        return null;
    }

    /**
     * Delegates to the selector placed under the full GC box, which holds the per-type include
     * choices.
     */
    private boolean isReferenceTypeIncluded(ReferenceType refType)
    {
        return fullGcBinding.isIncluded(refType);
    }
}
