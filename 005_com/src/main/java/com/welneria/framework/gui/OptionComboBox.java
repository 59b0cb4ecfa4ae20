package com.welneria.framework.gui;

import com.welneria.framework.gui.tables.TransparentPanel;
import com.jidesoft.combobox.ExComboBox;
import com.jidesoft.combobox.PopupPanel;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.KeyEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.Objects;

import javax.swing.AbstractAction;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.KeyStroke;
import javax.swing.LookAndFeel;
import javax.swing.SwingUtilities;

/**
 * Base class for {@code JComboBox} implementations that allow a single option to be selected from a list.
 *
 * @param <T> the option type
 */
public abstract class OptionComboBox<T> extends ExComboBox implements PropertyChangeListener
{
	/** The {@code PropertyChangeListener} property name for option data changes. */
	private static final String OPTION_DATA_PROPERTY = "optionData";

	/**
	 * Set only by createPopupComponent; updatePopupSelection dereferences it, so an action event
	 * before the first popup is built would hit null.
	 */
	private OptionPopupPanel popupPanel;
	/**
	 * True while createPopupComponent pushes the current selection into the option model, so the
	 * action and item listeners do not echo that change back.
	 */
	private boolean selectionSyncing;

	public OptionComboBox()
	{
		// Argument passed to the ExComboBox constructor; its meaning is defined by that class.
		super(0);
	}

	/**
	 * Initializes a standard option type based on {@link #getOptionType()}.  Subclasses call this to set up the combo box.
	 */
	protected void initialize()
	{
		// Order matters: the type must be set before setSelectedItem, whose two-argument form
		// casts against getOptionType().
		setType(getOptionType());
		populateOptions();
		// A null default is silently ignored by setSelectedItem, leaving the combo box without a
		// selection.
		setSelectedItem(getDefaultOption());
		setPopupVolatile(true);

		GenericComboBox.applyPrototypeValue(this, getOptionKey());
		setStretchToFit(true);
	}

	/**
	 * Get the default selected option.
	 *
	 * @return the default selected option
	 */
	protected abstract T getDefaultOption();

	/**
	 * Returns the option type for this object.
	 *
	 * @return the option type
	 */
	protected abstract Class<T> getOptionType();

	/**
	 * Returns the option key used when applying the prototype value.
	 *
	 * @return the option key
	 */
	protected abstract String getOptionKey();

	/**
	 * Returns the current option.
	 *
	 * @return the current option
	 */
	protected abstract T getCurrentOption();

	/**
	 * Updates the currently selected option.
	 *
	 * @param option the new option
	 */
	protected abstract void applyOption(T option);

	/**
	 * Additional per-class setup can be done here.  This method is called from {@link #initialize()} and whenever the popup list
	 * is built.
	 */
	protected abstract void populateOptions();

	/**
	 * Additional configuration for the list component goes here.
	 *
	 * @param list the list component
	 */
	protected abstract void configureList(OptionListPanel list);

	/**
	 * Drops null so a cleared selection can never reach applyOption or the type check in the
	 * two-argument overload.
	 */
	@Override
	public void setSelectedItem(Object anObject)
	{
		if (anObject == null)
			return; //null selections are ignored

		super.setSelectedItem(anObject);
	}

	/**
	 * Always true, so the popup is rebuilt on each show and createPopupComponent resyncs the
	 * selection every time; setPopupVolatile in initialize has no further effect.
	 */
	@Override
	public boolean isPopupVolatile()
	{
		return true;
	}

	/**
	 * Returns the currently selected option.  This is a convenience method that casts {@link #getSelectedItem()} to the correct
	 * type.
	 *
	 * @return the currently selected option
	 */
	public T getSelectedOption()
	{
		// Throws ClassCastException if the selected item is not a T.
		return getOptionType().cast(getSelectedItem());
	}

	/**
	 * Changes the selected option.
	 *
	 * @param option the new option
	 */
	public void setSelectedOption(T option)
	{
		setSelectedItem(option);
	}

	@Override
	public PopupPanel createPopupComponent()
	{
		// Each rebuild replaces the previous panel; this combo box is registered as a listener on
		// every new one.
		popupPanel = new OptionPopupPanel();
		popupPanel.addPropertyChangeListener(this);
		selectionSyncing = true;
		try
		{
			applyOption(getSelectedOption());
		}
		finally
		{
			selectionSyncing = false;
		}
		return popupPanel;
	}

	@Override
	public void propertyChange(PropertyChangeEvent evt)
	{
		super.propertyChange(evt);

		// Only option data changes from the popup panel are handled here; all other properties go
		// to the superclass alone.
		if (evt.getPropertyName().equals(OPTION_DATA_PROPERTY))
		{
			// Equal values are skipped so reselecting the current option fires no action event.
			if (!Objects.equals(getSelectedItem(), evt.getNewValue()))
			{
				// Passes false for invokesItemStatusChanged, so fireActionEvent is raised
				// explicitly instead.
				setSelectedItem(evt.getNewValue(), false);
				fireActionEvent();
				repaint();
			}
		}
	}

	/**
	 * Rejects any value that is not a T with the runtime class name as message; a null argument
	 * throws NullPointerException from getClass after the superclass has already stored it.
	 */
	@Override
	public void setSelectedItem(Object anObject, boolean invokesItemStatusChanged) throws IllegalArgumentException
	{
		super.setSelectedItem(anObject, invokesItemStatusChanged);
		if (getOptionType().isInstance(anObject))
			applyOption(getOptionType().cast(anObject));
		else
			throw new IllegalArgumentException(anObject.getClass().getName());
	}

	@Override
	public void customizeRendererComponent(Component c, Object value, int row, boolean selected, boolean focused)
	{
		super.customizeRendererComponent(c, value, row, selected, focused);

		((JLabel) c).setBorder(null);
	}

	protected ActionListener createActionListener()
	{
		return e -> {
			if (!selectionSyncing)
			{
				updatePopupSelection();
			}
		};
	}

	protected ItemListener createItemListener()
	{
		return e -> {
			if (!selectionSyncing && e.getStateChange() == ItemEvent.SELECTED)
				fireOptionChanged();
		};
	}

	protected void fireOptionChanged()
	{
		firePropertyChange(OPTION_DATA_PROPERTY, null, getCurrentOption());
	}

	protected void updatePopupSelection()
	{
		popupPanel.setSelectedObject(getCurrentOption());
	}

	/**
	 * Popup content: one OptionListPanel in the center, styled with text field colors.
	 */
	private class OptionPopupPanel extends PopupPanel
	{
		public OptionPopupPanel()
		{
			LookAndFeel.installColorsAndFont(this, "TextField.background", "TextField.foreground", "TextField.font");

			setLayout(new BorderLayout());
			add(new OptionListPanel(), BorderLayout.CENTER);

			registerFocusAction();
		}

		private void registerFocusAction()
		{
			// The down arrow makes the popup window focusable and moves the focus to its first component.
			registerKeyboardAction(new AbstractAction()
			{
				@Override
				public void actionPerformed(ActionEvent e)
				{
					Component componentToFocusOn = getFocusTraversalPolicy().getFirstComponent(OptionPopupPanel.this);
					Window window = SwingUtilities.getWindowAncestor(componentToFocusOn);
					window.setFocusableWindowState(true);
					componentToFocusOn.requestFocus();
				}
			}, KeyStroke.getKeyStroke(KeyEvent.VK_DOWN, 0), JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT);
		}
	}

	/**
	 * Builds its option rows on construction by calling populateOptions and then configureList on
	 * the enclosing combo box.
	 */
	public class OptionListPanel extends TransparentPanel
	{
		public OptionListPanel()
		{
			LookAndFeel.installColorsAndFont(this, "TextField.background", "TextField.foreground", "TextField.font");

			populateOptions();
			configureList(this);
		}

		public void addOption(String optionKey)
		{
			// The "growx" constraint assumes the layout set on this panel accepts string
			// constraints.
			add(makeWrapperTransparent(new OptionItem(optionKey)), "growx");
		}
	}
}
