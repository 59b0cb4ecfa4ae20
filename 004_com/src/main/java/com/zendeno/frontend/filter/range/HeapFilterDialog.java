/*
 * Runs the value filter dialog for the heap walker, keeping one dialog per heap walker view and
 * reusing it across filter requests. createFilter loads the criteria into the dialog and picks a
 * cached editor panel for the filter type. It then shows the dialog and, if the dialog was closed
 * through the editor's validation, asks that editor for the FilterRequest. As the FilterHost of
 * its editors, the dialog gives them the profiler service as their data source and regains focus
 * when Enter is pressed in a submittable field. refresh resets the cached editors of a view
 * without discarding them.
 */
package com.zendeno.frontend.filter.range;

import com.welneria.framework.gui.HtmlPane;
import com.zendeno.core.comm.request.filter.FilterRequest;
import com.zendeno.frontend.FrontendMessages;
import com.zendeno.frontend.FrontendUtil;
import com.zendeno.frontend.DialogUtil;
import com.zendeno.frontend.MainWindow;
import com.zendeno.frontend.display.base.DialogHolder;
import com.zendeno.frontend.display.base.ReferenceSelector;
import com.zendeno.frontend.filter.range.value.ValidationException;
import com.zendeno.frontend.heapwalker.HeapWalkerView;

import java.awt.BorderLayout;
import java.awt.EventQueue;
import java.util.EnumMap;
import java.util.WeakHashMap;

import javax.swing.Icon;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;

import net.miginfocom.swing.MigLayout;

public class HeapFilterDialog extends DialogHolder implements FilterHost {

    private static final Icon icon = FrontendUtil.loadImage("heap_walker_filter_32.png");

    /**
     * Cache of dialogs keyed by the view they belong to; getInstance fills it and clearCache
     * empties it.
     */
    private static WeakHashMap<HeapWalkerView, HeapFilterDialog> instances =
        new WeakHashMap<HeapWalkerView, HeapFilterDialog>();

    public static void clearCache() {
        instances.clear();
    }

    /**
     * Returns null when no filter should be applied: either the editor cannot run because a
     * snapshot is being opened without primitive data, or the dialog is still showing after
     * setVisible2 returns. Otherwise the current editor builds the request from its input and the
     * criteria's candidates.
     */
    public static FilterRequest createFilter(FilterType filterType, int filterId, FilterCriteria criteria, HeapWalkerView heapWalkerView) {
        HeapFilterDialog dialog = getInstance(heapWalkerView);
        dialog.setCriteria(filterType, criteria);

        // Only editors whose isAvailable returns true take this early exit; ValueFilterPanel
        // answers false, so its subclasses are shown even for such a snapshot.
        if (dialog.currentEditor.isAvailable() && ((MainWindow) heapWalkerView.getParentFrame()).getProfilingSession().isSnapshotOpening() && !heapWalkerView.canUsePrimitiveData()) {
            return null;
        }

        dialog.setVisible2(true);

        if (dialog.isShowing()) {
            return null;
        }

        return dialog.currentEditor.createFilter(filterId, criteria.getCandidates());
    }

    public static void refresh(HeapWalkerView view) {
        HeapFilterDialog dialog = instances.get(view);
        if (dialog != null) {
            dialog.disposeEditors();
        }
    }

    private static HeapFilterDialog getInstance(HeapWalkerView heapWalkerView) {
        // The constructor reference is used as the mapping function, so a new dialog is built with
        // the view as its host the first time that view asks.
        return instances.computeIfAbsent(heapWalkerView, HeapFilterDialog::new);
    }


    private HeapWalkerView host;
    private HtmlPane criteriaArea;
    private JPanel contentPanel;
    private FilterPanel currentEditor;
    private EnumMap<FilterType, FilterPanel> genericEditors;
    private ValueOnlyFilterEditor emptyReferenceEditor;
    private EnumMap<FilterType, ArrayFilterPanel> referenceEditors;

    private HeapFilterDialog (HeapWalkerView host) {
        super(host.getParentFrame());
        this.host = host;
        initFields();
        initDialog();
    }

    /**
     * Called by FilterPanel.addSubmittable when Enter is pressed in a value field; it returns
     * focus to the dialog.
     */
    public void reset() {
        focusDialog();
    }

    /**
     * ValueFilterPanel uses this both to feed its ReferenceSelector and to look up class records
     * by id.
     */
    public ReferenceSelector.DataSource getFilter() {
        return host.getProfilerService();
    }

    protected String getTitle() {
        return FrontendMessages.getMessage("filter.value.title");
    }

    private void initFields() {
        criteriaArea = new HtmlPane();
        contentPanel = new JPanel(new BorderLayout());
        genericEditors = new EnumMap<FilterType, FilterPanel>(FilterType.class);
        referenceEditors = new EnumMap<FilterType, ArrayFilterPanel>(FilterType.class);
    }

    protected JPanel getExtraPanel() {
        JPanel panel = new JPanel(new MigLayout("", "[]unrel[grow]", "[]"));
        panel.add(new JLabel(icon), "aligny top");
        panel.add(criteriaArea, "growx, aligny top");
        return panel;
    }

    protected JComponent createContent() {
        JPanel panel = new JPanel(new MigLayout("insets 0", "[grow]", "[]para"));
        panel.add(contentPanel, "growx");
        return panel;
    }

    /**
     * Validates the current editor. On failure it shows the exception's message (if any) as an
     * error, moves focus to the component named in the exception and returns false.
     */
    protected boolean allowShow() {
        try {
            currentEditor.validateInput();
            return true;
        } catch (ValidationException e) {
            String message = e.getMessage();
            if (message != null) {
                DialogUtil.showMessage(getDialog(), message, null, JOptionPane.ERROR_MESSAGE);
            }
            e.getComponent().requestFocus();
            return false;
        }
    }

    protected int getDefaultWidth() {
        return -500;
    }

    protected int getDefaultHeight() {
        return -1;
    }

    /**
     * The old editor must be removed before the new one is added, because the content panel holds
     * exactly one editor in its center. setSnapshot runs each time, so session-dependent notes and
     * options follow the current profiling session.
     */
    private void setCriteria(FilterType filterType, FilterCriteria criteria) {
        criteriaArea.setText(criteria.describeCriteria(filterType));

        contentPanel.removeAll();

        currentEditor = selectEditor(filterType, criteria);
        currentEditor.setSnapshot(((MainWindow) host.getParentFrame()).getProfilingSession());
        contentPanel.add(currentEditor, BorderLayout.CENTER);

        invalidateDialog();
        setBounds2(getBounds());

        // focus editor
        EventQueue.invokeLater(() -> currentEditor.focusEditor());
    }

    /**
     * Chosen in priority order. Array content gets an ArrayFilterPanel cached per element type. An
     * OBJECT filter with no candidates gets the single ValueOnlyFilterEditor. Every other case
     * gets a generic editor cached per filter type.
     */
    private FilterPanel selectEditor(FilterType filterType, FilterCriteria criteria) {
        // check if the editor is an editor for an array content
        FilterType elementType = criteria.getElementType();
        if (elementType != null) {
            return referenceEditors.computeIfAbsent(elementType,
                    filterType1 -> new ArrayFilterPanel(this, filterType1));
        }
        else if (filterType == FilterType.OBJECT && criteria.getCandidates().size() == 0) {
            if (emptyReferenceEditor == null) {
                emptyReferenceEditor = new ValueOnlyFilterEditor(this);
            }

            return emptyReferenceEditor;
        }
        return genericEditors.computeIfAbsent(filterType, this::createEditor);
    }

    /**
     * Only object and primitive types have an editor here. Any other type, for example SCRIPT,
     * throws a RuntimeException naming the type.
     */
    private FilterPanel createEditor(FilterType filterType) {
        switch (filterType) {
            case OBJECT:
                return new NullnessFilterEditor(this);
            case LONG:
            case INTEGER:
            case SHORT:
            case BYTE:
            case FLOAT:
            case DOUBLE:
                return new NumberFilterPanel(filterType, this);
            case CHARACTER:
                return new CharacterFilterPanel(this);
            case BOOLEAN:
                return new BooleanFilterPanel(this);
            default:
                throw new RuntimeException(filterType.toString());
        }
    }

    /**
     * Editors are reset in place rather than thrown away, so the same panel instances stay in the
     * caches and are reused by selectEditor.
     */
    public void disposeEditors() {
        if (emptyReferenceEditor != null) {
            emptyReferenceEditor.reset();
        }
        for (ArrayFilterPanel arrayFilterPanel : referenceEditors.values()) {
            arrayFilterPanel.reset();
        }
        for (FilterPanel filterPanel : genericEditors.values()) {
            filterPanel.reset();
        }
    }
}
