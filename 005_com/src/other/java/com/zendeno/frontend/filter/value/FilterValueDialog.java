/*
 * Hosts one value-filter editor at a time in a managed window, caching one dialog per
 * DescriptionContext and, within it, the editors it has built. createFilter gets or creates the
 * dialog, installs the editor that fits the value type and selection, shows the window when needed
 * and builds the filter from the editor's input. As FilterHost it gives editors the class
 * descriptions, the live-session flag and a refresh callback. isCloseAllowed keeps the window open
 * while the current editor's input fails validation.
 */
package com.zendeno.frontend.filter.value;

import com.welneria.framework.gui.HtmlLabel;
import com.zendeno.core.request.params.ValueExpressionMessage;
import com.zendeno.core.snapshot.ClassDescProvider;
import com.zendeno.frontend.DialogUtil;
import com.zendeno.frontend.FrontendContext;
import com.zendeno.frontend.heap.selection.DescriptionContext;
import com.zendeno.frontend.heap.selection.HeapWalkerMessages;
import com.zendeno.frontend.filter.value.editor.ValidationException;
import com.zendeno.frontend.d.display.ManagedWindow;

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
 * Dialog for the value-based criteria of heap walker filters.
 */
public class FilterValueDialog extends ManagedWindow implements FilterHost
{
    private static final Icon ICON = DialogUtil.loadIcon("heap_walker_filter_32.png");
    
    /**
     * Holds one dialog per DescriptionContext; getOrCreate fills it and clearInstances empties it.
     */
    private static WeakHashMap<DescriptionContext, FilterValueDialog> instances =
            new WeakHashMap<DescriptionContext, FilterValueDialog>();
    
    private DescriptionContext context;

    private HtmlLabel descriptionField;

    private JPanel editorHolder;

    private FilterEditorBase editor;

    /**
     * Editors are cached per value type so their input persists between uses; array editors have
     * their own map keyed by element type, and the object editor for an empty selection is held
     * separately.
     */
    private EnumMap<ValueType, FilterEditorBase> editorsByType;

    private ComparisonFilterPanel emptyObjectEditor;

    private EnumMap<ValueType, ArrayFilterEditor> arrayEditors;

    /**
     * Clears the cached dialog instances.
     */
    public static void clearInstances()
    {
        instances.clear();
    }

    /**
     * Shows the filter dialog.
     *
     * @param type the type of editor
     * @param targetIndex the index of the target node for the filter
     * @param filter provides the filter criteria 
     * @param context the description context
     * @return the new filter, {@code null} if no filter was created
     */
    public static ValueExpressionMessage createFilter(ValueType type, int targetIndex,
            FilterCriteria filter, DescriptionContext context)
    {
        FilterValueDialog dialog = getOrCreate(context);
        dialog.showEditor(type, filter);
        // The window is skipped only when the editor is self-contained, the data is snapshot data
        // and the context does not require a dialog; a BooleanFilterEditor on snapshot data
        // without that requirement, for example, returns null without showing anything.
        if (!dialog.editor.isSelfContained()
                || !((FrontendContext) context.getFrontend()).getEventBus().isSnapshotData()
                || context.isDialogRequired())
        {
            dialog.setDialogVisible(true);
            // If the window still reports itself as displayed once setDialogVisible returns, null
            // is returned; otherwise the filter is built from the editor installed by showEditor
            // and the criteria's selection.
            if (dialog.isDisplayed())
            {
                return null;
            }
            else
            {
                return dialog.editor.buildFilter(targetIndex, filter.getSelectedObjects());
            }
        }
        else
        {
            return null;
        }
    }

    /**
     * Resets the editors of the dialog associated with a specific context.
     *
     * @param context identifies the editors to reset
     */
    public static void resetEditorsFor(DescriptionContext context)
    {
        // Uses get rather than getOrCreate, so no dialog is created for a context that has none.
        FilterValueDialog dialog = instances.get(context);
        if (dialog != null)
        {
            dialog.resetEditors();
        }
    }

    private static FilterValueDialog getOrCreate(DescriptionContext context)
    {
        return instances.computeIfAbsent(context, FilterValueDialog::new);
    }

    private FilterValueDialog(DescriptionContext context)
    {
        super(context.getFrontend());
        this.context = context;
        // The components that getSidePanel and createContent add are created before the inherited
        // initialize() runs.
        initFields();
        initialize();
    }

    @Override
    public void refresh()
    {
        // Editors call this through FilterHost when Enter is pressed in their value field; it
        // repacks the window to fit the current editor.
        packDialog();
    }

    @Override
    public ClassDescProvider getSettings()
    {
        return context.getClassDescProvider();
    }

    @Override
    public boolean isLiveSession()
    {
        return context.getClassDescProvider().isLive();
    }

    @Override
    protected String getDialogTitle()
    {
        return HeapWalkerMessages.getString("filter.value.title");
    }

    private void initFields()
    {
        descriptionField = new HtmlLabel();
        editorHolder = new JPanel(new BorderLayout());
        editorsByType = new EnumMap<ValueType, FilterEditorBase>(ValueType.class);
        arrayEditors = new EnumMap<ValueType, ArrayFilterEditor>(ValueType.class);
    }

    @Override
    protected JPanel getSidePanel()
    {
        JPanel sidePanel = new JPanel(new MigLayout("", "[]unrel[grow]", "[]"));
        
        sidePanel.add(new JLabel(ICON), "aligny top");
        sidePanel.add(descriptionField, "growx, aligny top");

        return sidePanel;
    }

    @Override
    protected JComponent createContent()
    {
        JPanel panel = new JPanel(new MigLayout("insets 0", "[grow]", "[]para"));
        panel.add(editorHolder, "growx");
        return panel;
    }

    @Override
    protected boolean isCloseAllowed()
    {
        try
        {
            // Closing is allowed only when the current editor validates; on failure the message,
            // if any, is shown and the focus moves to the component carried by the exception.
            editor.validateInput();
            return true;
        }
        catch (ValidationException ex)
        {
            String message = ex.getMessage();
            if (message != null)
            {
                DialogUtil.showMessage(getDialog(), message, null, 0);
            }
            ex.getComponent().requestFocus();
            return false;
        }
    }

    @Override
    protected int getDefaultWidth()
    {
        return -500;
    }

    @Override
    protected int getDefaultHeight()
    {
        return -1;
    }

    private void showEditor(ValueType type, FilterCriteria filter)
    {
        // The chosen editor is refreshed with the event bus before it is added, so its notes and
        // enabled states are current when the layout is invalidated and the bounds are computed.
        descriptionField.setText(filter.describe(type));
        editorHolder.removeAll();
        editor = editorFor(type, filter);
        editor.refresh(((FrontendContext) context.getFrontend()).getEventBus());
        
        editorHolder.add(editor, BorderLayout.CENTER);
        invalidateLayout();
        applyBounds(getPreferredBounds());
        // Focus is requested later on the event queue, after the current layout and bounds changes
        // have been handled.
        EventQueue.invokeLater(() -> editor.focusEditor());
    }
    
    private FilterEditorBase editorFor(ValueType type, FilterCriteria filter)
    {
        // An array source takes precedence over the requested type, so an OBJECT request on an int
        // array gets the array editor for its element type.
        ValueType elementType = filter.getArrayElementType();
        if (elementType != null)
        {
            return arrayEditors.computeIfAbsent(elementType, (ValueType arrayType) -> {
                return new ArrayFilterEditor(this, arrayType);
            });
        }
        else if (type == ValueType.OBJECT && filter.getSelectedObjects().size() == 0)
        {
            // The comparison panel for an OBJECT filter without a selection is created once and
            // then reused.
            if (emptyObjectEditor == null)
            {
                emptyObjectEditor = new ComparisonFilterPanel(this);
            }
            return emptyObjectEditor;
        }
        else
        {
            return editorsByType.computeIfAbsent(type, this::createEditor);
        }
    }

    private FilterEditorBase createEditor(ValueType type)
    {
        switch (type)
        {
        // OBJECT with a selection gets a NullableFilterPanel; SCRIPT and any other type not listed
        // here reach the default and throw.
        case OBJECT:
            return new NullableFilterPanel(this);
            
        case LONG:
        case INTEGER:
        case SHORT:
        case BYTE:
        case FLOAT:
        case DOUBLE:
            return new NumberFilterEditor(type, this);
            
        case CHARACTER:
            return new CharacterFilterEditor(this);
            
        case BOOLEAN:
            return new BooleanFilterEditor(this);
            
        default:
            throw new RuntimeException(type.toString());
        }
    }

    /**
     * Resets the editors to apply them in a different context.
     */
    public void resetEditors()
    {
        // Every cached editor is reset; the current editor and description stay as they are until
        // the next showEditor.
        if (emptyObjectEditor != null)
        {
            emptyObjectEditor.reset();
        }

        for (ArrayFilterEditor editor : arrayEditors.values())
        {
            editor.reset();
        }

        for (FilterEditorBase editor : editorsByType.values())
        {
            editor.reset();
        }
    }
}
