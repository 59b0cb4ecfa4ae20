/*
 * Panel placed under an expanded table row: it shows the row's renderer output at the top and an
 * optional content component below, painted in the table's selection colors. The first setValue
 * with a non-null value builds the layout once; later values only recreate the renderer component
 * and reapply styles. A change tracker is switched on while a value is set and off when it is
 * cleared, unless the owner reports that it is adjusting.
 */
package com.welneria.framework.gui.p.table;

import com.welneria.framework.gui.ChangeTracker;
import com.welneria.framework.gui.KeyBindings;

import java.awt.BorderLayout;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.awt.event.KeyEvent;

import javax.swing.BorderFactory;
import javax.swing.JComponent;
import javax.swing.table.TableCellRenderer;

@SuppressWarnings("serial")
public class RowEditorPanel<E> extends TransparentPanel{

	private EditableListPanel<E> owner;
	private TableCellRenderer renderer;
	private JComponent rendererComponent;

	private E value;
	private boolean initialized;
	private ChangeTracker changeTracker;

	public RowEditorPanel(EditableListPanel<E> owner){
		this.owner = owner;
		changeTracker = new ChangeTracker(this);
		// Needs the owner's table to exist already, because the colors are read from it.
		syncColors();
	}

	private void syncColors(){
		EditableTable<E> table = owner.getEditableTable();
		setBackground(table.getSelectionBackground());
		setForeground(table.getSelectionForeground());
	}

	protected JComponent createContentComponent() {
		return null;
	}

	protected int getLeftIndent(){
		return 1;
	}

    public void setValue( E newValue ){
		value = newValue;
		// While the owner is adjusting, the tracker is left as it is for both a new value and a
		// null one.
		boolean tracking = owner.isAdjusting();
		if(newValue != null){
			buildOrRefresh();
			if(!tracking){
				changeTracker.activate();
			}
		}else if(!tracking){
			changeTracker.deactivate();
		}
	}

	public void finishEditing(){}

	protected E getValue(){
		return value;
	}

	/**
	 * Builds the editor on first use, afterwards refreshes the renderer and the styles.
	 */
	protected void buildOrRefresh(){
		if(!initialized){
			initRenderer();
			layoutComponents();
			installFocusListener();
			installRequestFocus();
			initialized = true;
		}else{
			createRendererComponent();
			applyStyles();
		}
	}

	protected JComponent createRendererComponent(){
		syncColors();
		if(renderer != null){
			// Renders the value as a selected, unfocused cell at row 0, column 0; the border is
			// removed so it sits flush in the panel.
			JComponent component = ( JComponent ) renderer.getTableCellRendererComponent(owner.getEditableTable(), value, true, false, 0, 0);
			component.setBorder(null);
			return component;
		}
		return null;
	}

	protected void initRenderer(){
		renderer = owner.createCellRenderer();
		rendererComponent = createRendererComponent();
	}

	protected void layoutComponents(){
		removeAll();
		setLayout(new BorderLayout());
		add(rendererComponent, BorderLayout.NORTH);

		JComponent center = createContentComponent();
		if(center != null){
			center.setBorder(BorderFactory.createEmptyBorder(3, getLeftIndent(), 5, 5));
			add(center, BorderLayout.CENTER);
		}
		setBorder(BorderFactory.createEmptyBorder(2, 1, 3, 1));
	}

	protected void installFocusListener(){
		// forward focus to the next component
		addFocusListener(new FocusAdapter(){
			@Override
			public void focusGained( FocusEvent e ){
				// Hands focus on to the next component in traversal order, so the panel itself
				// does not keep it.
				transferFocus();
			}
		});
	}

	/**
	 * allow escape key to return focus to the list
	 */
	protected void installRequestFocus(){
		KeyBindings.bindKeyCode(JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT, this, this, e -> owner.getEditableTable().requestFocus(), KeyEvent.VK_ESCAPE, 0);
	}

	protected EditableListPanel<E> getOwner(){
		return owner;
	}

	/**
	 * Commits the edit and repaints the selected row.
	 */
	protected void repaintRow(){
		finishEditing();
		createRendererComponent();
		EditableTable<E> table = getOwner().getEditableTable();
		// Column falls back to 0 when no column is selected, so a row selection with column -1
		// still gives a valid cell rectangle.
		table.repaint(table.getCellRect(table.getSelectedRow(), Math.max(table.getSelectedColumn(), 0), true));
	}

	@Override
	public <C extends JComponent> C styleComponent( C cbox ){
		cbox.setOpaque(true);
		cbox.setBackground(owner.getTable().getSelectionBackground());
		return cbox;
	}

	@Override
	public boolean isStylingAllowed() {
		return false;
	}
}
