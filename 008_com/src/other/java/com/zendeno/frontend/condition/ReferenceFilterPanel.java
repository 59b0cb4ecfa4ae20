/*
 * Shows a dialog that asks for a filter value condition for a heap walker selection and returns
 * the resulting ValueCondition. buildQuery gets the one panel kept per walker and lets a
 * FilterDescriber set the HTML description and pick the input panel. It then shows the dialog and,
 * unless the dialog is canceled, asks that input panel for its query. Input panels are created
 * lazily and reused by value type or array element type, so they keep their previous input across
 * calls. This panel is the listener of its input panels, so Enter in any of them confirms the
 * dialog.
 */
package com.zendeno.frontend.condition;

import com.zendeno.core.comm.request.filter.ValueCondition;
import com.zendeno.frontend.GuiHelper;
import com.zendeno.frontend.cardviews.CardPanel;
import com.zendeno.frontend.heap.walker.HeapWalkerView;
import com.zendeno.frontend.condition.editor.ValueException;
import com.welneria.framework.gui.HtmlPane;

import java.awt.BorderLayout;
import java.awt.EventQueue;
import java.util.EnumMap;
import java.util.WeakHashMap;

import javax.swing.Icon;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;

import net.miginfocom.swing.MigLayout;

/**
 * Panel for creating a filter for outgoing references or primitive values.
 */
public class ReferenceFilterPanel extends CardPanel
                                  implements FilterChangeListener {
    private static final Icon filterIcon = GuiHelper.loadIcon("heap_walker_filter_32.png");
    /**
     * Weak keys let a panel be dropped once its walker is no longer strongly referenced elsewhere;
     * clearCache empties the map at once.
     */
    private static WeakHashMap<HeapWalkerView,ReferenceFilterPanel> cache = new WeakHashMap<HeapWalkerView,ReferenceFilterPanel>();

    private HeapWalkerView heapWalker;

    private HtmlPane descriptionField;
    private JPanel contentPanel;

    private FilterPanelBase currentFilter;
    private EnumMap<ValueType,FilterPanelBase> filtersByType;
    private ToStringFilter objectFilter;
    private EnumMap<ValueType,ArrayValueFilter> arrayFilters;

    public static void clearCache() {
        cache.clear();
    }

    public static ValueCondition buildQuery(ValueType valueType, int refCount, FilterDescriber filterDescriber,
            HeapWalkerView heapWalker) {
        ReferenceFilterPanel filterPanel = forWalker(heapWalker);
        filterPanel.showFilter(valueType, filterDescriber);
        FilterPanelBase filter = filterPanel.currentFilter;
        // A valid query on a non-interactive walker returns null without showing the dialog.
        if (filter.isQueryValid() && !heapWalker.isInteractive()) {
            return null;
        }
        filterPanel.showDialog(true);
        // Canceling also yields null.
        if (!filterPanel.isCanceled()) {
            // currentFilter is the panel chosen by showFilter above.
            return filterPanel.currentFilter.toQuery(refCount, filterDescriber.getReferences());
        }

        return null;
    }

    private static ReferenceFilterPanel forWalker(HeapWalkerView heapWalker) {
        ReferenceFilterPanel filterPanel = cache.get(heapWalker);
        if (filterPanel == null) {
            filterPanel = new ReferenceFilterPanel(heapWalker);
            cache.put(heapWalker, filterPanel);
        }
        return filterPanel;
    }

    private ReferenceFilterPanel(HeapWalkerView heapWalker) {
        // Fields are initialized before setupDialog; createHeader and createBody use
        // descriptionField and contentPanel.
        super(heapWalker.getSessionContext());

        this.heapWalker = heapWalker;

        initFields();
        setupDialog();
    }

    @Override
    public void onFilterChanged() {
        // Enter in any input panel, bound through bindEnterKey, arrives here and confirms the
        // dialog.
        doOk();
    }

    @Override
    protected String getTitleKey() {
        return "zendeno.views.heapwalker.references.treeOutgoing";
    }

    @Override
    protected String getLabelText() {
        return "Filter Value";
    }

    private void initFields() {
        descriptionField = new HtmlPane();
        contentPanel = new JPanel(new BorderLayout());
        filtersByType = new EnumMap<ValueType,FilterPanelBase>(ValueType.class);
        arrayFilters = new EnumMap<ValueType,ArrayValueFilter>(ValueType.class);
    }

    @Override
    protected JPanel createHeader() {
        JPanel panel = new JPanel(new MigLayout("","[]unrel[grow]","[]"));
        panel.add(new JLabel(filterIcon), "aligny top");
        panel.add(descriptionField, "growx, aligny top");
        return panel;
    }

    @Override
    protected JComponent createBody() {
        JPanel p = new JPanel(new MigLayout("insets 0","[grow]","[]para"));
        p.add(contentPanel, "growx");
        return p;
    }

    @Override
    protected boolean applyFilter() {
        // Returns true only when the current panel's input validates. On ValueException the
        // message, if any, is shown and focus moves to the component the exception names, then
        // false is returned.
        try {
            currentFilter.applyInput();
            return true;
        } catch (ValueException ex) {
            String message = ex.getMessage();
            if (message != null) {
                GuiHelper.showMessage(getDialogParent(),
                                      message,
                                      0
                );
            }
            ex.getComponent().requestFocus();
            return false;
        }
    }

    @Override
    protected int getPreferredWidth() {
        return 500;
    }

    @Override
    protected int getPreferredHeight() {
        return -1;
    }

    /**
     * Replaces the card content with the panel for this value type; the old panel is removed
     * first, so only one input panel is shown at a time.
     */
    private void showFilter(ValueType valueType, FilterDescriber filterDescriber) {
        descriptionField.setText(filterDescriber.describe(valueType));

        contentPanel.removeAll();
        currentFilter = filterFor(valueType, filterDescriber);
        currentFilter.attachTo(heapWalker.getSessionContext().getController());
        contentPanel.add(currentFilter, BorderLayout.CENTER);
        relayout();
        setDialogSize(getInitialSize());

        // Focus is requested later on the event queue, after the relayout and resize above have
        // been processed.
        EventQueue.invokeLater(new Runnable() {
            @Override
            public void run() {
                currentFilter.focusInput();
            }
        });
    }

    private FilterPanelBase filterFor(ValueType valueType, FilterDescriber filterDescriber) {
        // Array content takes precedence: any resolvable array element type selects an
        // ArrayValueFilter for that element type, whatever valueType says.
        ValueType arrayElementType = filterDescriber.getArrayElementType();
        if (arrayElementType != null) {
            ArrayValueFilter filter = arrayFilters.get(arrayElementType);
            if (filter == null) {
                filter = new ArrayValueFilter(this, arrayElementType);
                arrayFilters.put(arrayElementType, filter);
            }
            return filter;
        }
        // An OBJECT value with no reference chain is filtered by its toString text.
        if (valueType == ValueType.OBJECT
                && filterDescriber.getReferences().size() == 0) {
            if (objectFilter == null) {
                objectFilter = new ToStringFilter(this);
            }
            return objectFilter;
        }
        FilterPanelBase filter = filtersByType.get(valueType);
        if (filter == null) {
            filter = createFilter(valueType);
            filtersByType.put(valueType, filter);
        }
        return filter;
    }

    /**
     * SCRIPT and any other type not listed throw a RuntimeException carrying the type name.
     */
    private FilterPanelBase createFilter(ValueType valueType) {
        switch (valueType) {
        case OBJECT:
            return new ReferenceConditionPanel(this);
        case LONG:
        case INTEGER:
        case SHORT:
        case BYTE:
        case FLOAT:
        case DOUBLE:
            return new NumberFilter(valueType, this);
        case CHARACTER:
            return new CharacterFilter(this);
        case BOOLEAN:
            return new BooleanConditionPanel(this);
        default:
            throw new RuntimeException(valueType.toString());
        }
    }
}
