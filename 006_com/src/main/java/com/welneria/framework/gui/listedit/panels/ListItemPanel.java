package com.welneria.framework.gui.listedit.panels;

import com.welneria.framework.gui.KeyBindings2;

import java.awt.BorderLayout;
import java.awt.event.KeyEvent;

import javax.swing.BorderFactory;
import javax.swing.JComponent;
import javax.swing.table.TableCellRenderer;

/**
 * Base class for composite cell editors used within an {@link EditableListPanel}.
 * <p>
 * The header shows the same display as the list's cell renderer; subclasses may add an
 * extra component below it.
 */
public class ListItemPanel extends StyledPanel
{
	EditableListPanel list;

	private TableCellRenderer cellRenderer;
	private Object item;

	public ListItemPanel(EditableListPanel list)
	{
		this.list = list;

		ListTable t = list.getTable();
		// Uses the selection colours because the panel is only shown under the selected row.
		setBackground(t.getSelectionBackground());
		setForeground(t.getSelectionForeground());
	}

	/**
	 * Creates a new extra component.
	 * <p>
	 * Returning null here will eliminate this component.
	 *
	 * @return the newly created extra component.
	 */
	protected JComponent createExtraComponent()
	{
		return null;
	}

	protected int getLeftPadding()
	{
		return 1;
	}

	protected int getRightPadding()
	{
		return 1;
	}

	public void setItem(Object item)
	{
		// A null item clears the reference without rebuilding, leaving the old components in
		// place.
		this.item = item;
		if (item != null)
		{
			build();
		}
	}

	public void commit()
	{
	}

	protected Object getItem()
	{
		return item;
	}

	/**
	 * Order matters: the renderer must be fetched before layoutComponents builds the header from
	 * it.
	 */
	protected void build()
	{
		initCellRenderer();
		layoutComponents();
		addFocusBehavior();
		addEditorShortcut();
	}

	protected JComponent createRendererComponent()
	{
		// Renders as selected and unfocused at row 0, column 0, whatever the item's real row.
		JComponent cell =
			(JComponent) cellRenderer.getTableCellRendererComponent(list.getTable(), item, true, false, 0, 0);
		cell.setBorder(null);
		return cell;
	}

	protected void initCellRenderer()
	{
		cellRenderer = list.getCellRenderer();
	}

	protected void layoutComponents()
	{
		// Each build sets a fresh layout and adds new components.
		setLayout(new BorderLayout());
		add(createHeaderComponent(), BorderLayout.NORTH);
		JComponent extra = createExtraComponent();
		if (extra != null)
		{
			extra.setBorder(BorderFactory.createEmptyBorder(1, getLeftPadding(), 1, getRightPadding()));
			add(extra, BorderLayout.CENTER);
		}
		setBorder(BorderFactory.createEmptyBorder(1, 1, 2, 1));
	}

	protected JComponent createHeaderComponent()
	{
		return createRendererComponent();
	}

	protected void addFocusBehavior()
	{
		// Focus landing on the panel itself is passed on to its first focusable child.
		addFocusListener(new TransferFocusListener(this));
	}

	// Escape returns the focus to the table
	protected void addEditorShortcut()
	{
		KeyBindings2.bindListener(
			WHEN_ANCESTOR_OF_FOCUSED_COMPONENT,
			this,
			this,
			new EditorFocusListener(this),
			KeyEvent.VK_ESCAPE,
			0);
	}

	public EditableListPanel getList()
	{
		return list;
	}

	public void refreshRow()
	{
		commit();
		// The returned component is discarded; only the renderer is re-run before the cell
		// repaint.
		createRendererComponent();
		ListTable t = getList().getTable();
		t.repaint(t.getCellRect(t.getSelectedRow(), t.getSelectedColumn(), true));
	}
}
