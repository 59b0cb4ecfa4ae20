/*
 * Shows a message, an action button and a hint on one line, as a placeholder card for a view with
 * nothing to display. The constructor stores its arguments, builds the button from the action and
 * then lays out the line. The nested enum holds the layout constraints for each placement, plus
 * the flag passed when the button is built. The two-step build is protected, so subclasses can
 * change either step.
 */
package com.zendeno.frontend.cardviews;

import com.zendeno.frontend.view.common.BaseView;
import com.zendeno.frontend.window.BaseWindow;
import com.sylanex.widgets.ComponentBoxes;
import com.sylanex.core.widgets.BasicAction;

import javax.swing.JButton;
import javax.swing.JLabel;

import net.miginfocom.swing.MigLayout;

public class EmptyPanel<F extends BaseWindow> extends ViewPanel<F>
{
	private JButton button;
	private BasicAction action;
	private String message;
	private String hint;
	private Alignment alignment;


	/**
	 * Uses TOP_LEFT placement.
	 */
	public EmptyPanel(BaseView<F> view, BasicAction action, String message, String hint)
	{
		this(view, action, message, hint, Alignment.TOP_LEFT);
	}


	public EmptyPanel(BaseView<F> owner, BasicAction action, String message, String hint, Alignment alignment)
	{
		super(owner);

		this.action = action;
		this.message = message;
		this.hint = hint;
		this.alignment = alignment;

		// The button must exist before layoutComponents runs, because layout adds the button field
		// directly.
		createButton();
		layoutComponents();
	}


	public BasicAction getAction()
	{
		return action;
	}


	protected void createButton()
	{
		// The filled flag comes from the chosen alignment, true for TOP_LEFT and false for CENTER,
		// and is passed straight to the action's button builder.
		button = action.buildButton(alignment.filled, true);
		ComponentBoxes.setStyled(button, true);
		button.setFocusPainted(false);
	}


	protected void layoutComponents()
	{
		// Row and column constraints come from the alignment; CENTER uses "[grow]" for both so the
		// single cell takes all free space.
		setLayout(new MigLayout("",  alignment.columnConstraints, alignment.rowConstraints));
		// The message's constraints carry "split", so the button and hint that follow share its
		// cell and sit on the same line.
		add(new JLabel(message), alignment.leftConstraints);
		add(button);
		// With CENTER, "gapleft push" on the message and "gapright push" on the hint push the
		// group away from both edges, which centres it horizontally.
		add(new JLabel(hint), alignment.rightConstraints);
	}



	/**
	 * The enclosing class reads these private fields directly, which Java allows inside one
	 * top-level class.
	 */
	public static enum Alignment
	{
		TOP_LEFT("", "", "split", "", true),
		CENTER("[grow]", "[grow]", "gapleft push, split", "gapright push", false);


		private String columnConstraints;
		private String rowConstraints;
		private String leftConstraints;
		private String rightConstraints;
		private boolean filled;

		private Alignment(String columnConstraints, String rowConstraints, String leftConstraints, String rightConstraints, boolean filled)
		{
			this.columnConstraints = columnConstraints;
			this.rowConstraints = rowConstraints;
			this.leftConstraints = leftConstraints;
			this.rightConstraints = rightConstraints;
			this.filled = filled;
		}
	}
}
