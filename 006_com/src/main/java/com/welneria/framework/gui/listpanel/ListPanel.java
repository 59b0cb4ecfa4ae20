package com.welneria.framework.gui.listpanel;

import com.welneria.framework.AppContext;
import com.welneria.framework.gui.DialogOption;
import com.welneria.framework.gui.KeyBindings2;
import com.welneria.framework.gui.listedit.actions.AddAction;
import com.welneria.framework.gui.listedit.actions.EditAction;
import com.welneria.framework.gui.listedit.actions.MoveDownAction;
import com.welneria.framework.gui.listedit.actions.MoveUpAction;
import com.welneria.framework.gui.listedit.actions.RemoveAction;
import com.welneria.framework.gui.toolbar.ButtonBarBuilder;
import com.welneria.framework.gui.toolbar.MenuBuilder;

import java.awt.Component;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.Point;

import javax.swing.BorderFactory;
import javax.swing.JComponent;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JMenu;
import javax.swing.JScrollPane;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

import net.miginfocom.swing.MigLayout;

/**
 * Base class for a panel holding a list-like view and the sections (toolbar actions) that add,
 * edit, remove and reorder its items. The actions call the perform...Action methods, which run the
 * matching hook when canAct allows it and then update the sections' state.
 */
public abstract class ListPanel extends JPanel implements ListSelectionListener {

	private Component target;
	private JScrollPane scrollPane;
	private AddAction addSection;
	private EditAction editSection;
	private RemoveAction deleteSection;
	private MoveUpAction sortSection;
	private MoveDownAction reorderSection;
	private MouseEvent popupEvent;

	/** The component that shows the items; it must exist once initScrollPane has run. */
	protected abstract JComponent createView();

	protected abstract void updateState();

	protected abstract boolean hitsItem(Point point);

	/**
	 * Subclasses that need their own fields first return false from shouldInit and call init
	 * themselves, since this runs before subclass constructors.
	 */
	protected ListPanel(Component target) {
		this.target = target;
		if (shouldInit()) {
			init();
		}
	}

	protected boolean shouldInit() {
		return true;
	}

	/**
	 * Order matters: the view and the sections exist before they are bound, laid out and listened
	 * to; updateState runs last on the finished panel.
	 */
	protected void init() {
		initScrollPane();
		initActions();
		registerActions();
		layoutComponents();
		addMouseListeners();
		updateState();
	}

	protected void initScrollPane() {
		scrollPane = new JScrollPane(createView());
		styleScrollPane(scrollPane);
	}

	protected void styleScrollPane(JScrollPane scrollPane) {
		scrollPane.setBorder(BorderFactory.createEtchedBorder());
	}

	protected JScrollPane getScrollPane() {
		return scrollPane;
	}

	protected void initActions() {
		if (hasAddSection()) {
			addSection = new AddAction(this, getItemLabel(false));
		}
		if (hasEditSection()) {
			editSection = new EditAction(this, getEditButtonLabel(), getItemLabel(false));
		}
		if (hasDeleteSection()) {
			deleteSection = new RemoveAction(this);
		}
		if (hasSortSection()) {
			sortSection = new MoveUpAction(this);
			reorderSection = new MoveDownAction(this);
		}
	}

	/** The section keys work while the focus is anywhere inside this panel. */
	protected void registerActions() {
		int condition = JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT;
		if (hasAddSection()) {
			KeyBindings2.bindAccelerator(condition, this, addSection);
		}
		if (hasEditSection()) {
			KeyBindings2.bindAccelerator(condition, this, editSection);
		}
		if (hasDeleteSection()) {
			KeyBindings2.bindAccelerator(condition, this, deleteSection);
		}
		if (hasSortSection()) {
			KeyBindings2.bindAccelerator(condition, this, sortSection);
			KeyBindings2.bindAccelerator(condition, this, reorderSection);
		}
	}

	/** The list fills the first column and the section buttons stand to its right; subclasses add rows below. */
	protected void layoutComponents() {
		setLayout(new MigLayout("insets 0", "[fill, grow]0[]", "[fill, grow]0[]"));
		add(scrollPane);
		if (hasToolbar()) {
			ButtonBarBuilder builder = new ButtonBarBuilder(true);
			populateToolbar(builder);
			add(builder.createVerticalBar());
		}
	}

	protected boolean hasToolbar() {
		return true;
	}

	protected void populateToolbar(ButtonBarBuilder builder) {
		if (hasAddSection()) {
			builder.addAction(addSection, ButtonBarBuilder.PRIORITY_HIGH);
		}
		if (hasEditSection()) {
			builder.addAction(editSection, ButtonBarBuilder.PRIORITY_HIGH);
		}
		if (hasDeleteSection()) {
			builder.addAction(deleteSection, ButtonBarBuilder.PRIORITY_HIGH);
		}
		if (hasSortSection()) {
			builder.addAction(sortSection, ButtonBarBuilder.PRIORITY_NORMAL);
			builder.addAction(reorderSection, ButtonBarBuilder.PRIORITY_NORMAL);
		}
	}

	/**
	 * The popup trigger arrives on different mouse events per platform, so press, release and
	 * click are all checked; the menu opens only over an item.
	 */
	protected void addMouseListeners() {
		createView().addMouseListener(new MouseAdapter() {
			public void mousePressed(MouseEvent event) {
				handlePopup(event);
			}

			public void mouseReleased(MouseEvent event) {
				handlePopup(event);
			}

			public void mouseClicked(MouseEvent event) {
				handlePopup(event);
			}
		});
	}

	private void handlePopup(MouseEvent event) {
		if (!event.isPopupTrigger() || !isEnabled() || !hitsItem(event.getPoint())) {
			return;
		}
		popupEvent = event;
		showPopup();
	}

	/** Shows the menu built by buildMenuItems where the last popup trigger happened. */
	public void showPopup() {
		if (popupEvent == null) {
			return;
		}
		MenuBuilder builder = new MenuBuilder();
		buildMenuItems(builder);
		JMenu menu = new JMenu();
		MenuBuilder.addMenuItems(menu, builder);
		menu.getPopupMenu().show((Component) popupEvent.getSource(), popupEvent.getX(), popupEvent.getY());
	}

	/** With an edit section, edit leads the menu; the moves follow after a separator. */
	protected void buildMenuItems(MenuBuilder builder) {
		if (hasEditSection()) {
			builder.addAction(editSection, MenuBuilder.PRIORITY_NORMAL);
		}
		if (hasDeleteSection()) {
			builder.addAction(deleteSection, MenuBuilder.PRIORITY_NORMAL);
		}
		if (hasSortSection()) {
			builder.addSeparator(MenuBuilder.PRIORITY_NORMAL);
			builder.addAction(sortSection, MenuBuilder.PRIORITY_NORMAL);
			builder.addAction(reorderSection, MenuBuilder.PRIORITY_NORMAL);
		}
	}

	public void valueChanged(ListSelectionEvent event) {
		updateState();
	}

	/** Whether an action may run now; false blocks it (for example an edit that cannot be committed). */
	public boolean canAct() {
		return true;
	}

	public void performAddAction() {
		if (canAct()) {
			if (usesPopup()) {
				JPopupMenu menu = new JPopupMenu();
				addMenuItems(menu);
				menu.show(scrollPane, scrollPane.getWidth(), 0);
			} else {
				onActivate();
			}
		}
		updateState();
	}

	/** With true, the add action offers the items of addMenuItems instead of calling onActivate. */
	protected boolean usesPopup() {
		return false;
	}

	/** The choices of the add action's menu when usesPopup is true. */
	protected void addMenuItems(JPopupMenu menu) {
	}

	public void performReset() {
		if (canAct()) {
			onReset();
		}
		updateState();
	}

	public void performRemoveAction() {
		if (canAct()) {
			onDelete();
		}
		updateState();
	}

	public void performMoveUpAction() {
		if (canAct()) {
			onSortUp();
		}
		updateState();
	}

	public void performMoveDownAction() {
		if (canAct()) {
			onSortDown();
		}
		updateState();
	}

	/** Adds a new item. */
	protected void onActivate() {
	}

	/** Edits the selected item. */
	protected void onReset() {
	}

	protected void onDelete() {
	}

	protected void onSortUp() {
	}

	protected void onSortDown() {
	}

	/** Called after the items were changed through the panel. */
	public void onReload() {
	}

	protected boolean hasAddSection() {
		return true;
	}

	protected boolean hasEditSection() {
		return false;
	}

	protected boolean hasDeleteSection() {
		return true;
	}

	protected boolean hasSortSection() {
		return true;
	}

	/** Null when hasAddSection returns false. */
	protected AddAction getAddSection() {
		return addSection;
	}

	/** Null when hasEditSection returns false. */
	protected EditAction getEditSection() {
		return editSection;
	}

	protected RemoveAction getDeleteSection() {
		return deleteSection;
	}

	/** The move-up section; null when hasSortSection returns false. */
	protected MoveUpAction getSortSection() {
		return sortSection;
	}

	/** The move-down section; null when hasSortSection returns false. */
	protected MoveDownAction getReorderSection() {
		return reorderSection;
	}

	public String getItemLabel(boolean plural) {
		return plural ? "items" : "item";
	}

	public String getAddLabel() {
		return "Add a new " + getItemLabel(false);
	}

	protected String getEditButtonLabel() {
		return "Edit";
	}

	public Component getTarget() {
		return target;
	}

	public void setTarget(Component target) {
		this.target = target;
	}

	protected boolean needsConfirmation() {
		return true;
	}

	/** For example "Really delete the selected items?". */
	protected boolean confirmDelete(boolean plural) {
		if (!needsConfirmation()) {
			return true;
		}
		return AppContext.getInstance().showChoiceAlert(this, "Really delete the selected " + getItemLabel(plural) + "?", null,
				DialogOption.YES, DialogOption.NO, JOptionPane.QUESTION_MESSAGE) == DialogOption.YES;
	}

	/**
	 * True only for a non-empty, strictly ascending run with step 1, e.g. {3,4,5}; {3,5} or {5,4}
	 * is false.
	 */
	protected boolean isContiguous(int[] indices) {
		if (indices.length == 0) {
			return false;
		}
		for (int i = 1; i < indices.length; i++) {
			if (indices[i] != indices[i - 1] + 1) {
				return false;
			}
		}
		return true;
	}
}
