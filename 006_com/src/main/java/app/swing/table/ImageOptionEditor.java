package app.swing.table;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Image;
import java.awt.Insets;
import java.awt.Rectangle;
import java.beans.PropertyVetoException;
import java.io.IOException;

import javax.imageio.ImageIO;
import javax.swing.ImageIcon;
import javax.swing.JComponent;
import javax.swing.JPopupMenu;
import javax.swing.JToggleButton;
import javax.swing.SwingConstants;

/**
 * Cell editor that shows an image choice as a toggle button. A click opens the option menu or a
 * file chooser. New values go through vetoable and plain change events.
 */
class ImageOptionEditor extends BaseEditor implements ImageOptionListener
{
	/**
	 * Button component that is displayed by this editor in the main
	 * viewer window and provides access to the option menu and
	 * file browser.
	 */
	private JToggleButton button;

	/**
	 * Data value that corresponds to the current image selection.
	 */
	private ImageUrlPair imageValue;

	/**
	 * Saves the default background color of the button and restores
	 * this color when the button cell is no longer selected in the
	 * table viewer.
	 */
	private Color background;
	
	/**
	 * Determines if the button cell is selected in the table viewer.
	 */
	private boolean selected;

	/**
	 * Set to true if the editor can notify listeners
	 * when a new value has been selected.
	 */
	private boolean notifying;
	
	/**
	 * Provides a connection to the current locale
	 * resources, if any.
	 */
	private EditorEnvironment resources;
	
	/**
	 * Contains the localized No Image string,
	 * which is displayed for the default cell value.
	 */
	private String noImageText;

	/**
	 * Determines the default icon width in units of pixels.
	 */
	private static final int ICON_WIDTH = 32;

	/**
	 * Determines the default button height in units of pixels.
	 */
	private static final int ICON_HEIGHT = 32;

	/**
	 * Determines the margin around the icon that is displayed
	 * in the button.  The margin separates the button edges
	 * from the scaled icon image.
	 */
	private int margin = 4;
	
	public ImageOptionEditor(OptionItem2 item, EditorEnvironment properties)
	{
		super(item);
		initialize(item, properties);
	}

	/**
	 * Configures the button from the specified item and
	 * locale resources.
	 */
	private void initialize(OptionItem2 item, EditorEnvironment properties)
	{
		this.resources = properties;
		if (this.resources == null)
		{
			noImageText = "No Image";
		}
		else
		{
			noImageText =
				this.resources.getString("IMAGE_OPTION_ITEM.NO_IMAGE");
		}
		Object data = item.getValue();
		Image image = null;
		String text = null;
		// Null data and read-only items get the no-image text and no icon.
		if (data != null && !item.isReadOnly())
		{
			if (data instanceof ImageUrlPair)
			{
					ImageUrlPair imagePair = (ImageUrlPair)data;
					image = imagePair.getImage();
					java.net.URL url = imagePair.getUrl();
					if (url != null)
					{
						text = url.toString();
					}
					else
					{
						text = "";
					}
			}
			else if (data instanceof Image)
			{
				image = (Image)data;
			}
			else if (data instanceof java.net.URL)
			{
				try
				{
					// ImageIO.read returns null when no reader fits the data, and an IOException
					// also leaves image null. In both cases the button has no icon.
					image = ImageIO.read((java.net.URL)data);
					text = data.toString();
				}
				catch (IOException e)
				{
					// Leave the button without an icon.
				}
			}
		}
		if (image != null)
		{
			button = new JToggleButton(scaleIcon(image));
			// Only URL-backed values show their URL as text. A plain Image has no text.
			if (text != null)
			{
				button.setText(text);
			}
		}
		else
		{
			button = new JToggleButton();
		}
		if (data == null || item.isReadOnly())
		{
			button.setText(noImageText);
		}
		button.setMinimumSize(new Dimension(36, ICON_HEIGHT));
		button.setPreferredSize(new Dimension(36, ICON_HEIGHT));
		button.setHorizontalAlignment(SwingConstants.LEADING);
		// The horizontal margin is three times the vertical one: 4 pixels top and bottom, 12 left
		// and right.
		button.setMargin(new Insets(margin, 3 * margin, margin, 3 * margin));

		// Save the default background color
		// that is used to restore the color when
		// a cell is no longer marked as selected.
		background = button.getBackground();
		ImageOptionActionListener listener = new ImageOptionActionListener(this, item);
		button.addActionListener(listener);

		// Set the selected state after creating the
		// button so the listener does not fire.
		notifying = false;
		// notifying is false here, so setting the initial value fires no vetoable or value change
		// events.
		setImageValue(data);
		notifying = true;
		// Resetting to false first means setSelected only acts, and fires, when the model reports
		// the cell as selected.
		selected = false;
		setSelected(model.isSelected());
		setButtonEnabled(model.isEnabled());
	}

	/**
	 * Returns a scaled version of the specified image.  The
	 * image is scaled to the icon height minus the top and
	 * bottom margins, keeping its aspect ratio.
	 * @param image Image to be scaled.
	 * @return Scaled image icon.
	 */
	private ImageIcon scaleIcon(Image image)
	{
		// Keeps the aspect ratio at a height of ICON_HEIGHT minus both margins: a 200x100 image
		// becomes 48x24.
		double ratio = (double)image.getWidth(null) / image.getHeight(null);
		// Scale the image to specified default icon height,
		// minus the top and bottom margins.
		int maximum = ICON_HEIGHT - 2 * margin;
		int width = (int)((double)maximum * ratio);
		Image copy = image.getScaledInstance(width, maximum, Image.SCALE_FAST);
		return new ImageIcon(copy);
	}
	
	/**
	 * Shows the image option menu.  If the specified item provides
	 * a predefined set of options, the popup menu is configured
	 * to display these options.  Otherwise the file chooser is
	 * opened if browsing is allowed.
	 * @param item Image option item with menu selections and 
	 * optional action handler.
	 */
	private void showPopupMenu(OptionItem2 item)
	{
		// With options, the popup opens under the button at the button's width. Without options,
		// the file chooser opens only if allowBrowse is true. The property must then be set,
		// because unboxing null throws NullPointerException.
		int count = item.getOptions().getItems().size();
		ImageOptionMenu menu = new ImageOptionMenu(
			item, button, new Rectangle(button.getWidth(),button.getHeight()), resources);
		menu.addListener(this);
		if (count > 0)
		{
			JPopupMenu actions = menu.getPopupMenu();
			actions.setSize(button.getWidth(), actions.getHeight());
			actions.show(button, 0, button.getHeight());
		}
		else if ((Boolean)item.getProperty("ImageOptionItem.allowBrowse"))
		{
			menu.openFileChooser(null);
		}
	}
	
	/**
	 * Returns the data value for the most recent image selection.
	 * @return Most recent data value.
	 */
	public Object getImageValue()
	{
		return imageValue;
	}
	
	public void setImageValue(Object object)
	{
		// These are separate checks. Types other than ImageUrlPair, URL and Image are ignored, and
		// a URL that cannot be read keeps the current value.
		if (object == null)
		{
			clearImage();
		}
		if (object instanceof ImageUrlPair)
		{
			applyImageEntry((ImageUrlPair)object);
		}
		if (object instanceof java.net.URL)
		{
			try
			{
				Image image = ImageIO.read((java.net.URL)object);
				applyImageEntry(new ImageUrlPair(image, (java.net.URL)object));
			}
			catch (IOException e)
			{
			}
		}
		if (object instanceof Image)
		{
			applyImageEntry(new ImageUrlPair((Image)object, null));
		}
	}

	/**
	 * Returns true if the button component is enabled and
	 * false otherwise.
	 * @return True if the button component is enabled.
	 */
	public boolean isButtonEnabled()
	{
		return button.isEnabled();
	}
	
	public void setButtonEnabled(boolean enabled)
	{
		boolean old = button.isEnabled();
		// Events fire only on an actual change of the enabled state.
		if (old != enabled)
		{
			button.setEnabled(enabled);
			fireEnabledChanged(old, enabled);
		}
	}

	public boolean isSelected()
	{
		return selected;
	}
	
	public void setSelected(boolean selected)
	{
		if (this.selected != selected)
		{
			boolean old = this.selected;
			this.selected = selected;
			// Deselecting restores only the background. Text and icon are set again by the next
			// image change.
			if (selected)
			{
				// Set the label to an empty string to
				// hide the icon so the button color is
				// apparent.
				button.setText("");
				button.setIcon(null);
				button.setBackground(CheckBoxSpec.SELECTED_BACKGROUND);
			}
			else
			{
				button.setBackground(background);
			}
			fireSelectedChanged(old, selected);
		}
	}

	public JComponent getButton()
	{
		return button;
	}

	/**
	 * Applies the specified image selection to the table viewer
	 * cell editor component.  If the selected value is different
	 * from the current value, this method notifies listeners
	 * (if any) of the property change.
	 * @param entry Selected image and URL pair.
	 */
	void applyImageEntry(ImageUrlPair entry)
	{
		ImageUrlPair previous = imageValue;
		// The text is saved before any change so that a veto can put it back.
		String text = button.getText();

		// Only a differing entry is applied and reported.
		if (Objects.differs(previous, entry))
		{
			if (notifying)
			{
				try
				{
					// If a listener vetoes, imageValue stays the same and the button is restored
					// to the previous icon and text.
					fireVetoableValueChange(
						propertyName, previous, entry);
				}
				catch (PropertyVetoException ignore)
				{
					// Restore the image icon and label text.
					Image restored = previous == null ? null : previous.getImage();
					button.setIcon(restored == null ? null : scaleIcon(restored));
					button.setText(text);
					return;
				}
			}
			if (entry.isEmpty())
			{
				imageValue = entry;
				button.setIcon(null);
				button.setText(noImageText);
			}
			else
			{
				imageValue = entry;
				Image image = imageValue.getImage();
				button.setIcon(image == null ? null : scaleIcon(image));
				
				java.net.URL url = imageValue.getUrl();
				if (url != null)
				{
					button.setText(url.toString());
				}
				else
				{
					button.setText("");
				}
			}
			// Fired after imageValue and the button are updated, so listeners see the new state.
			if (notifying)
			{
				fireValueChanged(previous, entry);
			}
		}
	}
	
	void clearImage()
	{
		ImageUrlPair previous = imageValue;
		// The text is saved so that a veto can restore it.
		String text = button.getText();

		if (Objects.differs(previous, null))
		{
			if (notifying)
			{
				try
				{
					fireVetoableValueChange(
						propertyName, previous, null);
				}
				catch (PropertyVetoException ignore)
				{
					// Restore the image icon and label text.
					Image restored = previous.getImage();
					button.setIcon(restored == null ? null : scaleIcon(restored));
					button.setText(text);
					return;
				}
			}
			// Clearing stores null, unlike an empty entry, which applyImageEntry keeps as the
			// value.
			imageValue = null;
			button.setIcon(null);
			button.setText(noImageText);
			if (notifying)
			{
				fireValueChanged(previous, null);
			}
		}
	}
	
	/**
	 * Common handler method called when the user has made a selection.
	 * @param menu Popup menu where the selection menu item is located.
	 * @param value Value of the selected menu item.
	 */
	void commitSelection(JPopupMenu menu, Object value)
	{
		// The value is applied before the button is disarmed, so a vetoed selection still closes
		// the menu.
		setImageValue(value);
		setSelected(false);
		menu.setVisible(false);
		// Disarm the button; this does not
		// generate an action event.
		button.setSelected(false);
	}
	
	/**
	 * Performs action when the listener is notified that the user
	 * has selected a menu item and the menu item has an associated
	 * data value.
	 * @param menu Menu that has fired the event.
	 * @param value Data value associated with the menu.
	 */
	public void onSelect(JPopupMenu menu, Object value)
	{
		commitSelection(menu, value);
	}
	
	/**
	 * Called when the menu is closed without a selection.
	 */
	public void onCancel()
	{
		// Disarm the button; this does not
		// generate an action event.
		button.setSelected(false);
	}
	
	/**
	 * Entry point for ImageOptionActionListener, which cannot reach the private showPopupMenu.
	 */
	static void handleAction(ImageOptionEditor editor, OptionItem2 item)
	{
		editor.showPopupMenu(item);
	}
}
