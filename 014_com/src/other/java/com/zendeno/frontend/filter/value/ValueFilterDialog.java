/*
 * Heap walker dialog that picks, shows and reads the filter editor matching the selected value.
 * The static createFilter() gets the one dialog held for the view, fills it with the right editor,
 * shows it, and then builds the request from that editor. Editors are created when first needed
 * and cached per type: array editors by element type, a single editor for plain objects at root
 * level, and others by value type. The dialog also acts as the editors' FilterHost, supplying
 * confirm on Enter and the selection source.
 */
package com.zendeno.frontend.filter.value;

import com.welneria.framework.gui.HtmlTextPane;
import com.zendeno.core.messages.EvaluationRequest;
import com.zendeno.frontend.IconLoader;
import com.zendeno.frontend.SessionFrame;
import com.zendeno.frontend.widgets.DialogHolder;
import com.zendeno.frontend.widgets.SelectionSupport;
import com.zendeno.frontend.heapwalker.HeapWalkerView;
import com.zendeno.frontend.filter.value.editor.ValueEditException;

import java.awt.BorderLayout;
import java.awt.EventQueue;
import java.util.EnumMap;
import java.util.WeakHashMap;

import javax.swing.Icon;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;

import net.miginfocom.swing.MigLayout;

public class ValueFilterDialog extends DialogHolder implements FilterHost{

    private static final Icon FILTER_ICON = IconLoader.loadIcon("heap_walker_filter_32.png");

    /**
     * One dialog per view; entries are weakly keyed, so a view that is no longer strongly
     * reachable can drop out of the map along with its dialog.
     */
    private static WeakHashMap<HeapWalkerView, ValueFilterDialog> instances = new WeakHashMap<>();

    public static void clearInstances(){
        instances.clear();
    }

    private HeapWalkerView owner;

    private HtmlTextPane descriptionLabel;

    private JPanel contentPanel;

    private FilterPanel currentEditor;

    private EnumMap<ValueType, FilterPanel> editors;

    private NonNullChoiceEditor objectEditor;

    private EnumMap<ValueType,ArrayFilterPanel> arrayEditors;

    public static EvaluationRequest createFilter(ValueType type, int messageId,
            FilterDescriber filterDescriber, HeapWalkerView owner) {
        // The editor is refreshed before the primitive-data check because that check depends on
        // the new editor's isFilterable result.
        ValueFilterDialog dialog = getInstance(owner);
        dialog.refreshEditor(type, filterDescriber);
        // On an open snapshot, a filterable editor proceeds only if the view's primitive-data
        // check passes; otherwise the call returns null without showing the dialog.
        if(dialog.currentEditor.isFilterable() && ((SessionFrame) owner.getFrame()).getController().isSnapshotOpen()
                && !owner.checkPrimitiveData()){
            return null;
        }
        dialog.setDialogVisible(true);
        // After setDialogVisible(true) returns, a request is built only if the dialog is no longer
        // showing; otherwise the result is null.
        return !dialog.isShowing() ? dialog.currentEditor.createFilter(messageId, filterDescriber.getFilters()) : null;
    }

    public static void reset(HeapWalkerView owner){
        // Does nothing for a view that has not opened this dialog yet; an existing dialog keeps
        // its editors and only resets them.
        ValueFilterDialog dialog = instances.get(owner);
        if(dialog != null){
            dialog.disposeEditors();
        }
    }

    private static ValueFilterDialog getInstance(HeapWalkerView owner) {
        return instances.computeIfAbsent(owner, ValueFilterDialog::new);
    }

    private ValueFilterDialog(HeapWalkerView owner) {
        super(owner.getFrame());
        this.owner = owner;
        initComponents();
        createDialog();
    }

    @Override
    public void onLinkActivated() {
        confirm();
    }

    @Override
    public SelectionSupport.SelectionKind getSelectionKind(){
        // Used by the match panels both for type selection and for resolving the chosen class.
        return owner.getFrameRegistry();
    }

    @Override
    protected String getTitle() {
        return "Filter Value";
    }

    private void initComponents(){
        descriptionLabel = new HtmlTextPane();
        contentPanel = new JPanel(new BorderLayout());

        editors = new EnumMap<>(ValueType.class);
        arrayEditors = new EnumMap<>(ValueType.class);
    }

    @Override
    protected JPanel getHeaderPanel() {
        JPanel headerPanel = new JPanel(new MigLayout("", "[]unrel[grow]", "[]"));
        headerPanel.add(new JLabel(FILTER_ICON), "aligny top");
        headerPanel.add(descriptionLabel, "growx, aligny top");
        return headerPanel;
    }

    @Override
    protected JComponent createContent() {
        JPanel panel = new JPanel(new MigLayout("insets 0", "[grow]", "[]para"));
        panel.add(contentPanel, "growx");
        return panel;
    }

    @Override
    protected boolean canConfirm() {
        try{
            // Validation problems come back as ValueEditException; a null message skips the
            // message box, but the exception's component still gets focus and confirm is refused.
            currentEditor.checkInput();
            return true;
        }catch(ValueEditException vee){
            String message = vee.getMessage();
            if(message != null){
                IconLoader.showMessage(getWindow(), message, null, 0);
            }
            vee.getComponent().requestFocus();
            return false;
        }
    }

    @Override
    protected int getPreferredWidth() {
        return -500;
    }

    @Override
    protected int getPreferredHeight() {
        return -1;
    }

    /**
     * Swaps the current editor into the content panel, then re-lays out and keeps the current
     * bounds. Focus is requested through invokeLater, so it happens after events already queued,
     * such as the layout change.
     */
    private void refreshEditor(ValueType type, FilterDescriber filterDescriber){
        descriptionLabel.setText(filterDescriber.describe(type));
        contentPanel.removeAll();
        currentEditor = selectEditor(type, filterDescriber);
        currentEditor.update(((SessionFrame) owner.getFrame()).getController());
        contentPanel.add(currentEditor, BorderLayout.CENTER);
        invalidateLayout();
        applyBounds(getBounds());
        EventQueue.invokeLater(() -> currentEditor.focusInput());
    }

    private FilterPanel selectEditor(ValueType type, FilterDescriber filterDescriber) {
        // The array check takes precedence over the requested type, so an array target gets the
        // array editor for its element type.
        ValueType arrayType = filterDescriber.getArrayType();
        if(arrayType != null){
            return arrayEditors.computeIfAbsent(arrayType, t -> new ArrayFilterPanel(this, t));
        }
        // A plain object with no reference chain shares one lazily built NonNullChoiceEditor; an
        // OBJECT type with a chain gets NullCheckEditor through createEditor.
        if(type == ValueType.OBJECT && filterDescriber.getFilters().size() == 0){
            if(objectEditor == null){
                objectEditor = new NonNullChoiceEditor(this);
            }
            return objectEditor;
        }else{
            return editors.computeIfAbsent(type, this::createEditor);
        }
    }

    private FilterPanel createEditor(ValueType type) {
        // All six numeric types share NumericFilterPanel, each with its own cached instance. Any
        // type not listed, such as SCRIPT, throws a RuntimeException with the type name.
        switch(type){
        case OBJECT:
            return new NullCheckEditor(this);
        case LONG:
        case INTEGER:
        case SHORT:
        case BYTE:
        case FLOAT:
        case DOUBLE:
            return new NumericFilterPanel(type, this);
        case CHARACTER:
            return new CharacterFilterPanel(this);
        case BOOLEAN:
            return new BooleanFilterPanel(this);
        default:
            throw new RuntimeException(type.toString());
        }
    }

    /**
     * Resets every cached editor but keeps it, so the next call to createFilter reuses the same
     * panels with cleared input.
     */
    public void disposeEditors(){
        if(objectEditor != null){
            objectEditor.reset();
        }
        for(ArrayFilterPanel afp : arrayEditors.values()){
            afp.reset();
        }
        for(FilterPanel fp : editors.values()){
            fp.reset();
        }
    }
}
