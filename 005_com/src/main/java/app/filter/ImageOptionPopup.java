package app.filter;

import java.awt.Color;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseMotionAdapter;
import java.io.File;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collection;

import javax.swing.AbstractAction;
import javax.swing.JComponent;
import javax.swing.JFileChooser;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPopupMenu;
import javax.swing.ListCellRenderer;
import javax.swing.ListSelectionModel;
import javax.swing.event.PopupMenuEvent;
import javax.swing.event.PopupMenuListener;
import javax.swing.filechooser.FileFilter;

/**
The UI component which displays image choices within a popup menu 
and lets the user select one by clicking the mouse.
*/
class ImageOptionPopup {
	/**
	Called after the user has selected an item or cancelled
	the popup menu.
	*/
	static interface SelectionListener {
		/**
		Called when the user selects an item via the
		popup menu.
		@param parent the popup menu which is a parent
		to the menu item selected
		@param result the result value of the choice
		*/
		public void onSelect(JPopupMenu parent, Object result);

		/**
		Called when the user cancels the popup menu.
		*/
		public void onCancel();
	}

	/** the popup menu returned by getPopupMenu() */
	private JPopupMenu popupMenu;

	/** the available choices */
	private Object[] items;

	/** 
	The semantic model defining selectable image items,
	as well as the load method used to instantiate the 
	image choices when a file is browsed.
	*/
	private ImageOptionItem options;

	/** the label used on the button which allows image file browsing */
	private String browseLabel;
	
	/** the owner of the popup menu */
	private JComponent owner;
	
	/** the text to display on choice which means "no image" */
	private String noImageLabel;

	/** if the popup menu disappeared without the user selecting, it is cancelled */
	private boolean cancelOnHide;

	/** file chooser to browse to image files */
	private JFileChooser fileChooser;

	/** listeners to spot when this popup notifies someone else about user selection */
	private Collection listeners;

	/**
	Constructs an ImageOptionPopup from the answer domain, appearance, 
	and image support mechanisms.
	@param options the image options comprising the semantic model
	for the image selection popup.
	@param owner the component owning the popup menu and the file dialog
	@param cell the Rectangle describing where the popup menu will be presented
	to the user; this should be the extent of the GUI component which will be
	used to represent the value of this option
	@param strings the localized strings used for "Browse" and "No Image"
	labels on the menu, or null to use the application defaults
	*/
	public ImageOptionPopup(
		ImageOptionItem options,
		JComponent owner,
		Rectangle cell,
		Translator strings
	) {
		// A hide counts as a cancel unless a choice clears this flag first.
		this.cancelOnHide = true;
		listeners = new ArrayList();
		this.options = options;
		
		ListModel model = options.getModel();
		// The choices are read once, here; the list shows them as they were when the popup was
		// built.
		this.items = model.getChoices().toArray();

		// Without a translator, both labels come from the application-wide strings.
		if (strings == null) {
			browseLabel = AppContext.getInstance().getString("IMAGE_OPTION_ITEM.BROWSE");
			noImageLabel = AppContext.getInstance().getString("IMAGE_OPTION_ITEM.NO_IMAGE");
		}
		else {
			browseLabel = strings.getString("IMAGE_OPTION_ITEM.BROWSE");
			noImageLabel = strings.getString("IMAGE_OPTION_ITEM.NO_IMAGE");

			// A translator that hands back the key itself has no entry for it, so the
			// application-wide string is used instead.
			if ("IMAGE_OPTION_ITEM.BROWSE".equals(browseLabel))
				browseLabel = AppContext.getInstance().getString("IMAGE_OPTION_ITEM.BROWSE");
			if ("IMAGE_OPTION_ITEM.NO_COLOR".equals(noImageLabel))
				noImageLabel = AppContext.getInstance().getString("IMAGE_OPTION_ITEM.NO_COLOR");
		}

		this.owner = owner;
		fileChooser = new JFileChooser ();
		
		// Only a FileFilter under this key is used; any other value, or none, gets an
		// ImageFileFilter. Either way the filter is added and made the current one.
		Object object =
			options.get("IconOptionItem.CUSTOM_FILE_FILTER");
		FileFilter filter;
		if (object instanceof FileFilter) {
			filter = (FileFilter) object;
			fileChooser.addChoosableFileFilter (filter);
			fileChooser.setFileFilter (filter);
		}
		else {
			filter = new ImageFileFilter ();
			fileChooser.addChoosableFileFilter (filter);
			fileChooser.setFileFilter (filter);
		}

		// Built last because it reads the items, labels and options set above.
		buildPopup(cell);
	}

	/**
	Builds the items of this popup menu, each image choice and the 
	option for a user to browse to an image file, and adds the label
	to erase the image.
	@param cell the area defining the user interface of this option where
	the popup menu will be displayed
	*/
	private void buildPopup(Rectangle cell) {
		this.popupMenu = new JPopupMenu ();
		JList list = new JList (items);

		ListCellRenderer renderer = (ListCellRenderer)
			options.get("IconOptionItem.ATTRIBUTE_LISTCELL_RENDERER");
		if (renderer != null) {
			list.setCellRenderer (renderer);
			if (renderer instanceof AttributeCellRenderer) {
				AttributeCellRenderer r2 = (AttributeCellRenderer) renderer;
				// Number of swatches that fit across the cell. For example, a cell 200 wide with a
				// renderer cellWidth of 40 gives 5 per row, so 12 items need ceil(12 / 5) = 3
				// rows.
				int width = (int) (cell.getWidth() / r2.cellWidth);
				int rows = (int) Math.ceil((float) items.length / width);
				list.setVisibleRowCount(rows);

				// With horizontal wrap, the list fills each row left to right, so the row count
				// above yields a grid as wide as the cell.
				list.setLayoutOrientation(JList.HORIZONTAL_WRAP);
			}
		}

		this.popupMenu.setBackground (Color.WHITE);
		
		list.setSelectionMode (ListSelectionModel.SINGLE_SELECTION);
		list.setBackground (Color.WHITE);
		list.setOpaque (false);

		this.popupMenu.add(list);

		AbstractAction action = new AbstractAction (browseLabel) {
			public void actionPerformed (ActionEvent e) {
				ImageOptionPopup.this.browseFile (popupMenu);
			}
		};

		// The key must map to a Boolean; unboxing a missing value throws NullPointerException.
		boolean more = (Boolean)
			options.get("IconOptionItem.ALLOW_BROWSE");
		if (more) {
			this.popupMenu.addSeparator ();
			this.popupMenu.add (action);
		}

		more = (Boolean)
			options.get("IconOptionItem.ALLOW_EMPTY_ICON");
		if (more) {
			final Object empty =
				options.get("IconOptionItem.EMPTY_ICON_VALUE");

			this.popupMenu.addSeparator ();
			this.popupMenu.add(new AbstractAction(noImageLabel) {
				public void actionPerformed (ActionEvent e) {
					// The flag is cleared before firing so the hide that follows the choice is not
					// also reported as a cancel.
					ImageOptionPopup.this.cancelOnHide = false;
					fireSelected(empty);
				}
			});
		}

		list.addMouseListener(new MouseAdapter () {
			public void mouseClicked (MouseEvent e) {
				// The click picks the item whose cell is nearest the pointer.
				int choice = list.locationToIndex (e.getPoint ());
				Object selection = ImageOptionPopup.this.items[choice];
				ImageOptionPopup.this.cancelOnHide = false;
				fireSelected (selection);
			}
		});

		list.addMouseMotionListener(new MouseMotionAdapter () {
			public void mouseMoved (MouseEvent e) {
				// Hovering moves the list selection, which highlights the item under the pointer.
				int index = list.locationToIndex (e.getPoint ());
				list.setSelectedIndex (index);
			}
		});

		this.popupMenu.addPopupMenuListener(new PopupMenuListener () {
			public void popupMenuCanceled (PopupMenuEvent e) {
				ImageOptionPopup.this.cancelOnHide = true;
				fireCancelled ();
			}

			public void popupMenuWillBecomeInvisible (PopupMenuEvent e) {
				if (ImageOptionPopup.this.cancelOnHide)
					fireCancelled ();
			}

			public void popupMenuWillBecomeVisible (PopupMenuEvent e) {
				// Each showing starts out as a cancel until a choice clears the flag.
				cancelOnHide = true;
			}
		});
	}

	/**
	Lets the user browse to an image file and, when one is selected,
	retrieves the chosen image and notifies listeners to signal that 
	this image should be used to represent this optioned value. 
	If the user does not select an image, all listeners 
	are notified that this popup has been cancelled.
	@param parent the menu which the user clicked 
	to browse to an image file
	*/
	public void browseFile (JPopupMenu parent) {
		// The dialog is modal and parented to the owner's frame; this call blocks until the dialog
		// closes.
		int status = fileChooser.showOpenDialog(
			JOptionPane.getFrameForComponent(owner)
		);
		if (status == JFileChooser.APPROVE_OPTION) {
			try {
				File file = fileChooser.getSelectedFile ();
				URL url = file.toURL ();
				// The flag is cleared before loading so the menu hiding is not taken as a cancel.
				// Each failure path below sets it back and reports a cancel instead.
				cancelOnHide = false;

				// Listeners receive what the model's load makes of the URL, not the File.
				Object value = options.getModel().load(url);
				fireSelected (value);
			}
			catch (MalformedURLException error) {
				// the selected file could not be turned into a URL
				cancelOnHide = true;
				fireCancelled ();
			}
			catch (IOException error) {
				// the image could not be loaded
				cancelOnHide = true;
				fireCancelled ();
			}
		}
		else {
			// the dialog was closed without a selection
			cancelOnHide = true;
			fireCancelled ();
		}
	}
	
	/**
	Returns the popup menu which displays image choices.
	@return JPopupMenu
	*/
	public JPopupMenu getPopupMenu () {
		return popupMenu;
	}
	
	/**
	Returns the file chooser used when user browses to image files.
	@return JFileChooser
	*/
	public JFileChooser getFileChooser () {
		return fileChooser;
	}

	/**
	Fires the selection notice to all subscribing listeners.
	@param value the object/value selected
	*/
	public void fireSelected (Object value) {
		if (this.listeners.isEmpty() == false) {
			// Listeners are copied to an array first, so one that adds a listener during the
			// callback does not disturb this loop.
			SelectionListener[] all =
				new SelectionListener[this.listeners.size()];
			// An element that is not a SelectionListener makes toArray throw ArrayStoreException.
			this.listeners.toArray (all);
			
			for (int i=0; i<all.length; i++)
				all[i].onSelect (popupMenu, value);
		}
	}

	/**
	Fires the cancelled signal to all subscribing listeners.
	*/
	public void fireCancelled () {
		if (this.listeners.isEmpty() == false) {
			SelectionListener[] all =
				new SelectionListener[this.listeners.size()];
			this.listeners.toArray (all);
			
			for (int i=0; i<all.length; i++)
				all[i].onCancel ();
		}
	}
	
	/**
	Adds a listener of image selection to be notified when
	the user selects a menu choice or cancels the operation.
	@param target the listener to add
	*/
	public void addListener (SelectionListener target) {
		// Duplicates are kept, so a listener added twice is notified twice.
		this.listeners.add(target);
	}
}
