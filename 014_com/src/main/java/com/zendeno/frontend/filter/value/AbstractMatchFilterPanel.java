/*
 * Builds the editor panel that lets the user choose how a reference must match: by null state, by
 * instance type, or by a string condition on its toString() result. The constructor passes true to
 * the base class, so creation, layout and the post-layout hook run during construction, and the
 * radio group is then filled from the abstract modes() list. update() is called with the profiling
 * controller before the panel is shown, and it enables, disables or switches modes to suit the
 * open session or snapshot. checkInput() validates only the selected mode, and createFilter()
 * turns that same mode into the matching EvaluationRequest.
 */
package com.zendeno.frontend.filter.value;

import com.welneria.framework.gui.Dimens;
import com.welneria.framework.gui.EnumComboBox;
import com.welneria.framework.gui.RadioButtonGroup;
import com.welneria.framework.gui.SwingLafUtils;
import com.zendeno.core.calltree.ClassData;
import com.zendeno.core.calltree.NamedReference;
import com.zendeno.core.recording.FilterType;
import com.zendeno.core.messages.EvaluationRequest;
import com.zendeno.frontend.ProfilingController;
import com.zendeno.frontend.widgets.SelectionSupport;
import com.zendeno.frontend.filter.value.editor.StringValueEditor;
import com.zendeno.frontend.filter.value.editor.ValueEditException;

import java.util.EnumSet;
import java.util.List;

import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JRadioButton;

import net.miginfocom.swing.MigLayout;

public abstract class AbstractMatchFilterPanel extends FilterPanel{

    /**
     * The selectable match modes; each label is shown as radio-button text through toString().
     * Only NON_NULL and NULL carry a FilterType, which createFilter passes on unchanged; TYPE and
     * TO_STRING keep null there and build their requests from other inputs.
     */
    public enum Mode{
        NON_NULL("The reference is not null", FilterType.NON_NULL_REFERENCE),
        NULL("The reference is null", FilterType.NULL_REFERENCE),
        TYPE("The instance is of the type:", null),
        TO_STRING("The result of the toString() method satisfies the condition:", null);

        private String label;
        private FilterType matchType;

        private Mode(String label, FilterType matchType){
            this.label = label;
            this.matchType = matchType;
        }

        public FilterType getMatchType() {
            return matchType;
        }

        @Override
        public String toString() {
            return label;
        }
    }

    /**
     * The string operators offered for the toString() condition; unlike the array panel's list,
     * this one includes REGEXP.
     */
    private static final EnumSet<FilterType> matchTypes = EnumSet.of(FilterType.CONTAINS, FilterType.STARTS_WITH,
            FilterType.ENDS_WITH, FilterType.EQUALS, FilterType.REGEXP);

    private EnumComboBox<FilterType> operatorBox;

    private StringValueEditor valueEditor;

    private JCheckBox ignoreCaseBox;

    private JLabel noteLabel;

    private SelectionSupport typeChooser;

    private RadioButtonGroup<Mode> modeSelector;

    private JLabel statusLabel;

    private JCheckBox alsoDerivedBox;

    private JLabel unavailableLabel;

    public AbstractMatchFilterPanel(FilterHost host){
        super(host, true);
    }

    /**
     * Runs from the base-class constructor through createComponents, before any subclass field
     * initializers, so an implementation must not depend on the subclass's own instance fields.
     */
    protected abstract Mode[] modes();

    @Override
    public boolean isFilterable() {
        return false;
    }

    @Override
    public void reset() {
        super.reset();
        // Drops the chosen type, so a reused panel starts with an empty selection and checkInput
        // asks for a type again in TYPE mode.
        typeChooser.clear();
    }

    @Override
    protected void createComponents() {
        super.createComponents();
        operatorBox = new EnumComboBox<>(matchTypes);
        valueEditor = new StringValueEditor();
        addHelpLink(valueEditor.getComponent());
        ignoreCaseBox = new JCheckBox("Ignore case");
        ignoreCaseBox.setMnemonic('i');
        // Selection comes from the host's selection kind, the same source createFilter later uses
        // to look up the selected class.
        typeChooser = new SelectionSupport(getOwner().getSelectionKind(), false, true, false);
        alsoDerivedBox = new JCheckBox("Also match derived classes", true);
        unavailableLabel = new JLabel();
        noteLabel = new JLabel();
        // The group is built from whatever modes() returns, while layoutFields asks it for the
        // TYPE and TO_STRING buttons by value.
        modeSelector = new RadioButtonGroup<>(modes());
        statusLabel = new JLabel();
    }

    @Override
    protected void layoutComponents() {
        super.layoutComponents();
        // Hidemode 3 lets components that are hidden, such as the note label outside snapshots,
        // take no space; the column constraints come from an overridable method.
        setLayout(new MigLayout("insets 0, wrap, hidemode 3", getLayoutConstraints()));
        layoutFields();
    }

    /**
     * Lays out two sections, each headed by its radio button, with the rows below passed through
     * the toggle binding of that button. Subclasses can override this to add their own rows.
     */
    protected void layoutFields(){
        add(modeSelector.getButton(Mode.TYPE), "spanx");
        addTypeRow(typeChooser, "growx, spanx, gapleft " + Dimens.INDENT);
        addTypeRow(alsoDerivedBox, "spanx, split, gapleft " + Dimens.INDENT);
        addTypeRow(unavailableLabel, "gapleft unrel, wrap unrel");
        add(modeSelector.getButton(Mode.TO_STRING), "spanx, split");
        add(statusLabel, "gapleft unrel, wrap");
        addToStringRow(new JLabel("String value"), "gapleft " + Dimens.INDENT);
        addToStringRow(operatorBox, "");
        addToStringRow(valueEditor.getComponent(), "growx");
        addToStringRow(ignoreCaseBox, "");
        addToStringRow(noteLabel, "spanx, gapleft " + Dimens.INDENT);
    }

    private void addTypeRow(JComponent component, String common){
        addRow(component, common, Mode.TYPE);
    }

    private void addToStringRow(JComponent component, String common){
        addRow(component, common, Mode.TO_STRING);
    }

    private void addRow(JComponent component, String common, Mode mode){
        // The bound wrapper, not the bare component, is what gets added to the layout, tying the
        // row to the given mode's button.
        add(SwingLafUtils.bindToToggleInverted(component, modeSelector.getButton(mode)), common);
    }

    public RadioButtonGroup<Mode> getModeSelector() {
        return modeSelector;
    }

    protected String getLayoutConstraints(){
        return "[][][grow][]";
    }

    @Override
    public void update(ProfilingController controller) {
        updateNote(controller);
        updateStatus(controller);
        updateAvailability(controller);
    }

    private void updateNote(ProfilingController controller){
        // The note is shown only while a snapshot is open and cleared otherwise, so no stale text
        // remains when hidden.
        if(controller.isSnapshotOpen()){
            noteLabel.setText("Note: In snapshots, this will only select objects of type String and Class");
            noteLabel.setVisible(true);
        }else{
            noteLabel.setText("");
            noteLabel.setVisible(false);
        }
    }

    private void updateStatus(ProfilingController controller){
        // The toString() mode works live, or in a snapshot only when isCpuRecording is true.
        // Example: snapshot open and isCpuRecording false gives enabled false, so a selected
        // TO_STRING falls back to TYPE, the status text appears and the option is disabled.
        boolean enabled = !controller.isSnapshotOpen() || controller.isCpuRecording();
        if(!enabled && modeSelector.getSelected() == Mode.TO_STRING){
            modeSelector.setSelected(Mode.TYPE);
        }
        String message;
        if(!enabled){
            message = "[Needs snapshot with primitive data]";
        }else{
            message = "";
        }
        statusLabel.setText(message);
        modeSelector.getOptionComponent(Mode.TO_STRING).setEnabled(enabled);
    }

    private void updateAvailability(ProfilingController controller){
        // The derived-classes option is offered only when no session is active; otherwise the
        // label names the controller's mode in its message.
        boolean available = !controller.isSessionActive();
        String message;
        if(!available){
            message = "[Not available for " + controller.getMode() + " snapshots]";
        }else{
            message = "";
        }
        unavailableLabel.setText(message);
        JRadioButton button = modeSelector.getButton(Mode.TYPE);
        // The binding is removed first so the enabled state below can be set directly; it is
        // restored only when the option is available.
        SwingLafUtils.unbindToggle(alsoDerivedBox, button);
        // The check mark is reset only when availability changes: turning unavailable clears it,
        // becoming available again checks it, and otherwise the user's choice stays.
        if(alsoDerivedBox.isEnabled() != available){
            alsoDerivedBox.setSelected(available);
        }
        alsoDerivedBox.setEnabled(available);
        if(available){
            SwingLafUtils.bindToToggleInverted(alsoDerivedBox, button);
        }
    }

    @Override
    public void focusInput() {
        valueEditor.getComponent().requestFocus();
    }

    @Override
    public void checkInput() throws ValueEditException {
        // Only TYPE and TO_STRING need input; NON_NULL and NULL pass without checks.
        Mode selected = modeSelector.getSelected();
        switch(selected){
        case TYPE:
            if(typeChooser.isSelectionEmpty()){
                throw new ValueEditException("Please select a type.", typeChooser.getFocusComponent());
            }
            break;
        case TO_STRING:
            valueEditor.validate();
            break;
        }
    }

    @Override
    public EvaluationRequest createFilter(int messageId, List<NamedReference> filters) {
        Mode selected = modeSelector.getSelected();
        switch(selected){
        case NON_NULL:
        case NULL:
            return EvaluationRequest.createReferenceFilter(messageId, filters, selected.getMatchType());
        case TYPE:
            // Uses the first selected item only; checkInput has already rejected an empty
            // selection before a confirmed dialog gets here. The class ID is resolved through the
            // host's class model and cast to ClassData to get the class name.
            long classId = typeChooser.getSelection().getItems()[0].getClassId();
            ClassData cd = (ClassData) getOwner().getSelectionKind().getClassModel().lookup(classId);
            return EvaluationRequest.createTypeFilter(messageId, filters, cd.getClassName(),
                    typeChooser.getSelectionOption(), alsoDerivedBox.isSelected());
        case TO_STRING:
            // The editor's value is cast to String, and the operator and ignore-case flag are read
            // at the same moment.
            return EvaluationRequest.createStringFilter(messageId, filters, operatorBox.getSelectedValue(),
                    (String) valueEditor.takeValue(), ignoreCaseBox.isSelected());
        default:
            // Reached only for a mode that none of the cases above handles; the message is the
            // mode's label.
            throw new RuntimeException(selected.toString());
        }
    }
}
