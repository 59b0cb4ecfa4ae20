package app.swing.table;

import java.awt.Dimension;

import javax.swing.BorderFactory;
import javax.swing.JComponent;
import javax.swing.JTabbedPane;

/**
 * Group editor that puts each cell on its own tab. A single unnamed cell is shown on its own,
 * without tabs.
 */
class TabbedGroupEditor extends ElementContainer
{
	/**
	 * Main editor component container.
	 */
	private JComponent component;
	
	TabbedGroupEditor(CellContext cells, DefaultStyle style)
	{
		super(cells.size());
		String title = cells.getTitle();
		// Every cell property gets the group title before any editor is created from it.
		for (int index = 0, count = cells.size(); index < count; index++)
		{
			cells.property(index).set(NamedProperty.GROUP_TITLE, title);
		}
		component = buildComponent(cells, style);
		// Register the group editor instance with
		// the component.
		component.putClientProperty(
			"DefaultEditor.editor", this);
	}
	
	public JComponent getComponent()
	{
		return component;
	}

	/**
	 * Updates the enabled state of this group editor.
	 * @param enabled Enabled state of the group editor.
	 */
	void applyEnabled(boolean enabled)
	{
		setEnabledRecursive(enabled, this);
	}

	/**
	 * Updates the visible state of this group editor.
	 * @param visible Visible state of the group editor.
	 */
	void applyVisible(boolean visible)
	{
		setVisibleRecursive(visible, this);
	}
	
	/**
	 * Builds and returns the component for containing the set
	 * of element editors.  If there is a single element without
	 * a label, the method returns the element component without
	 * a parent.
	 * @param properties Cell context properties for the
	 * group editor.
	 * @param style Visual style parameters used to initialize
	 * the elements in the model.
	 * @return Cell container view component.
	 */
	private JComponent buildComponent(CellContext properties, DefaultStyle style)
	{
		int count = properties.size();
	
		CellEditorSpec editor;
		JComponent viewer;
		Dimension size;
		// A single cell with an empty name gets no tab and is returned directly, with the same
		// padding. A null name throws NullPointerException.
		if (count == 1 && properties.property(0).getName().length() == 0)
		{
			editor = style.createEditor(properties.property(0));
			addElement(editor);
			viewer = editor.getComponent();
			size = viewer.getPreferredSize();
			// Only the width is raised to minWidth; the preferred height is kept.
			if (size.width < properties.minWidth)
			{
				size.width = properties.minWidth;
				viewer.setPreferredSize(size);
			}
			viewer.setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));
			return viewer;
		}
		EditorEnvironment locales = style.getEnvironment();

		JTabbedPane container = new JTabbedPane();
		container.setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));
		
		for (int index = 0; index < count; index++)
		{
			NamedProperty property = properties.property(index);
			editor = style.createEditor(property);
			// Register the cell editor
			// with this element container.
			addElement(editor);
			viewer = editor.getComponent();
			size = viewer.getPreferredSize();
			if (size.width < properties.minWidth)
			{
				size.width = properties.minWidth;
				viewer.setPreferredSize(size);
			}
			// Localize the element label if locale resources
			// are available.
			container.add(
				Objects.localizedName(property, locales), viewer);
		}
		return container;
	}
}
