package com.welneria.framework.gui.listedit;

import com.welneria.framework.gui.KeyBindings;
import com.welneria.framework.gui.CellFocusHandler;

import java.awt.BorderLayout;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.awt.event.KeyEvent;

import javax.swing.BorderFactory;
import javax.swing.JComponent;
import javax.swing.table.TableCellRenderer;

/**
 * Adds the ability to add a custom layout to a JPanel using {link EditList} that
 * renders as a cell inside EditList when table row is expanded.
 *
 * @param E - List type.
 */
public class ListCellPanel<E> extends ThemedPanel
{
	private EditList<E> list;
	private TableCellRenderer renderer;
	private JComponent valueComponent;
	private E value;
	private boolean initialized;
	private CellFocusHandler focusHandler;

	/**
	 * Constructor.
	 *
	 * @param list The owner of the cell.
	 */
	public ListCellPanel(EditList<E> list)
	{
		this.list = list;
		// The table must already exist, since applySelectionColors reads its selection colors.
		this.focusHandler = new CellFocusHandler(this);
		applySelectionColors();
	}

	private void applySelectionColors()
	{
		final EditTable<E> table = list.getTable();

		setBackground(table.getSelectionBackground());
		setForeground(table.getSelectionForeground());
	}

	/**
	 * Creates the skin.
	 * Returns null by default, meaning no skin.
	 *
	 * @return the Skin.
	 */
	protected JComponent createSkin()
	{
		return null;
	}

	/**
	 * Returns the left padding between the skin and the content. Default is 1.
	 *
	 * @return The left padding.
	 */
	protected int getLeftPadding()
	{
		return 1;
	}

	/**
	 * Returns the right padding between the skin and the content. Default is 1.
	 *
	 * @return The right padding.
	 */
	protected int getRightPadding()
	{
		return 1;
	}

	/**
	 * Sets the initial value of the cell and re-renders the component.
	 *
	 * @param value The value to set.
	 */
	public void setValue(E value)
	{
		this.value = value;

		// Focus handling is installed or removed only when the list reports that the panel is not
		// selected.
		boolean isPanelSelected = list.isAdjusting();

		if (value != null)
		{
			// The first value builds the whole layout; later values only refresh the renderer and
			// style.
			buildContent();

			if (!isPanelSelected)
			{
				focusHandler.disable();
			}
		}
		else
		{
			if (!isPanelSelected)
			{
				focusHandler.restore();
			}
		}
	}

	/** Instructs the implementer to commit the updated state of the sub component. */
	public void commit()
	{
	}

	/**
	 * Gets the cell's value.
	 *
	 * @return The cell's value.
	 */
	protected E getValue()
	{
		return value;
	}

	/**
	 * Constructs the cell's controls.
	 */
	protected void buildContent()
	{
		if (!initialized)
		{
			createRenderer();
			layoutContent();
			addFocusBehavior();
			bindEnterKey();

			initialized = true;
		}
		else
		{
			// The returned component is not added to the panel; the renderer is expected to update
			// the component already added in layoutContent.
			createRendererComponent();

			applyStyle();
		}
	}

	protected JComponent createRendererComponent()
	{
		applySelectionColors();

		if (renderer != null)
		{
			// The expanded row is always rendered as selected.
			JComponent c = (JComponent)renderer.getTableCellRendererComponent(list.getTable(), value, true, false, 0, 0);
			// The renderer's border is removed so only the panel's empty border frames the cell.
			c.setBorder(null);
			return c;
		}

		return null;
	}

	/**
	 * Creates the renderer.
	 */
	protected void createRenderer()
	{
		renderer = list.createCellRenderer();
		valueComponent = createRendererComponent();
	}

	/**
	 * Layout the widgets.
	 */
	protected void layoutContent()
	{
		// Base panel.
		removeAll();
		setLayout(new BorderLayout());

		// Add list cell renderer as the content component.
		add(valueComponent, BorderLayout.NORTH);

		// Add skin
		final JComponent skin = createSkin();

		if (skin != null)
		{
			// Top and bottom insets are 1 pixel; subclasses set the side padding, 1 by default.
			skin.setBorder(BorderFactory.createEmptyBorder(1, getLeftPadding(), 1, getRightPadding()));
			add(skin, BorderLayout.CENTER);
		}

		// Outer padding is 1 pixel on top and sides and 2 at the bottom.
		setBorder(BorderFactory.createEmptyBorder(1, 1, 2, 1));
	}

	/**
	 * Adds gaining focus behavior to the content cell: when the cell gains the focus, it passes it on to its next component.
	 */
	protected void addFocusBehavior()
	{
		addFocusListener(new FocusAdapter()
		{
			@Override
			public void focusGained(FocusEvent e)
			{
				// Passes the focus on to the next component.
				transferFocus();
			}
		});
	}

	/**
	 * Binds the Escape key to an action that moves the focus back to the table.
	 */
	protected void bindEnterKey()
	{
		// Escape is bound on the panel for any focused descendant and returns focus to the table.
		KeyBindings.bindKeyCode(JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT, this, this,
				e -> list.getTable().requestFocus(), KeyEvent.VK_ESCAPE, 0);
	}

	protected EditList<E> getList()
	{
		return list;
	}

	/**
	 * A helper method to update the table's cell renderer present the changes to the state of the selected cell.
	 * This method is useful when the single cell should be rendered after changes in its state are made. It will not re-render all the cells on the list.
	 */
	protected void refreshCell()
	{
		// Commits changes in the cell to the model.
		commit();
		// Re-creates the renderer component to reflect the updated state.
		createRendererComponent();

		EditTable<E> table = getList().getTable();
		int columnIndex = table.getSelectedColumn();

		// Repaints the selected cell.
		table.repaint(table.getCellRect(table.getSelectedRow(), (columnIndex >= 0) ? columnIndex
				: 0, true));
	}
}
