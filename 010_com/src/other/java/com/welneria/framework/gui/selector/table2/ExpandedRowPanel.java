/*
 * Panel that is placed under an expanded row of an EditableListTable. Its header is drawn by the
 * owner's cell renderer, and a subclass may add an editor component beneath it. setItem from the
 * table's component factory drives it: the first non-null item builds the layout once, later items
 * only re-render the header and restyle, and null switches the highlighter off. Styling is off by
 * default for this panel and for ThemedPanels created with it as parent.
 */
package com.welneria.framework.gui.selector.table2;

import com.welneria.framework.gui.ActionRegistry;
import com.welneria.framework.gui.GuiUtils;
import com.welneria.framework.gui.LafDetector;

import java.awt.BorderLayout;
import java.awt.Insets;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.awt.event.KeyEvent;

import javax.swing.JComponent;
import javax.swing.border.Border;
import javax.swing.border.EmptyBorder;
import javax.swing.table.TableCellRenderer;

public class ExpandedRowPanel<E> extends ThemedPanel {

	private EditableListPanel<E> owner;

	private TableCellRenderer renderer;
	private JComponent rendererComponent;
	private E item;
	/**
	 * Set by the first rebuild; after that, the layout, focus handling and Escape binding are
	 * never created again.
	 */
	private boolean initialized;
	private LafDetector highlighter;
	private Border cellBorder;

	public ExpandedRowPanel(EditableListPanel<E> owner) {
		this.owner = owner;

		highlighter = new LafDetector(this);

		// Reads colours from the owner's table, so the owner must have built its table before this
		// panel is created.
		syncColors();
	}

	private void syncColors() {
		EditableListTable<E> table = owner.getEditTable();
		setBackground(table.getSelectionBackground());
		setForeground(table.getSelectionForeground());
	}

	protected JComponent createEditorComponent() {
		return null;
	}

	protected int getDetailBorderWidth() {
		return 1;
	}

	public void setItem(E item) {
		this.item = item;

		// While the owner is locked, the highlighter is left as it is, both on set and on clear.
		boolean locked = owner.isLocked();

		if (item != null) {
			rebuild();
			if (!locked) {
				highlighter.activate();
			}
		} else if (!locked) {
			highlighter.deactivate();
		}
	}

	public void onCleared() {
	}

	protected E getItem() {
		return item;
	}

	protected void rebuild() {
		if (!initialized) {
			createRenderer();
			layoutComponents();
			addFocusHandling();
			addEscapeBinding();

			initialized = true;
		} else {
			// On later items the header is rendered again for the new item and styled components
			// are restyled, while the layout stays in place.
			renderHeader();
			styleAll();
		}
	}

	protected JComponent renderHeader() {
		syncColors();
		if (renderer != null) {
			// Rendered as a selected, unfocused cell at row 0, column 0, with the table as the
			// context.
			JComponent rendererComponent = (JComponent) renderer.getTableCellRendererComponent(owner.getEditTable(), item, true, false, 0, 0);

			// moves the renderer's border insets onto the whole panel
			Border existingBorder = rendererComponent.getBorder();
			Insets insets;
			if (existingBorder != null) {
				insets = existingBorder.getBorderInsets(rendererComponent);
			} else {
				insets = new Insets(0, 0, 0, 0);
			}
			// The renderer's border insets become the panel's border, with a bottom of at least 3
			// scaled pixels. For example, insets 2,4,0,4 give 2,4,max(0,scaled 3),4.
			cellBorder = new EmptyBorder(insets.top, insets.left, Math.max(insets.bottom, GuiUtils.scaleInt(3)), insets.right);
			rendererComponent.setBorder(null);
			return rendererComponent;
		}
		return null;
	}

	protected void createRenderer() {
		renderer = owner.createCellRenderer();
		// Also fills cellBorder, which layoutComponents needs, so this must run first.
		rendererComponent = renderHeader();
	}

	protected void layoutComponents() {
		removeAll();
		setLayout(new BorderLayout());
		add(rendererComponent, BorderLayout.NORTH);

		JComponent editorComponent = createEditorComponent();
		if (editorComponent != null) {
			// Inset for child component
			editorComponent.setBorder(GuiUtils.createEmptyBorder(3, getDetailBorderWidth(), 5, 5));
			add(editorComponent, BorderLayout.CENTER);
		}

		setBorder(cellBorder);
	}

	protected void addFocusHandling() {
		addFocusListener(new FocusAdapter() {
			@Override
			public void focusGained(FocusEvent e) {
				// The panel itself passes focus on, so focus lands in its contents instead of on
				// the container.
				transferFocus();
			}
		});
	}

	protected void addEscapeBinding() {
		// Escape from any focused descendant returns focus to the owner's table.
		ActionRegistry.register(JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT, this, this, e -> {
			getOwner().getEditTable().requestFocus();
		}, KeyEvent.VK_ESCAPE, 0);
	}

	protected EditableListPanel<E> getOwner() {
		return owner;
	}

	protected void refreshCell() {
		onCleared();
		renderHeader();
		EditableListTable<E> table = getOwner().getEditTable();
		int col = table.getSelectedColumn();
		// A selected column of -1 is clamped to 0, so the repaint still covers the selected row's
		// cell.
		table.repaint(table.getCellRect(table.getSelectedRow(), Math.max(col, 0), true));
	}

	@Override
	public <C extends JComponent> C styleComboBox(C c) {
		// Instead of the base behaviour, components are made opaque with the table's selection
		// background, and they are not recorded for styleAll.
		c.setOpaque(true);
		c.setBackground(owner.getTable().getSelectionBackground());
		return c;
	}

	@Override
	public boolean isStylingAllowedByDefault() {
		return false;
	}
}
