/*
 * Builds a popup that holds a list of image options, optionally followed by a browse entry and an
 * empty-image entry, and reports the user's choice to registered ImageOptionListener objects. The
 * helper actions and listeners reach the menu's private state through the static accessors at the
 * end. A shared closing flag decides how a hide is read: PopupMenuStateListener sets it when the
 * popup opens and reports a cancel on hide while it is still set. So every path that picks
 * something clears the flag before firing a selection, and the failing paths set it and fire a
 * cancel.
 */
package app.swing.table;

import java.awt.Color;
import java.awt.Rectangle;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collection;

import javax.imageio.ImageIO;
import javax.swing.JComponent;
import javax.swing.JFileChooser;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPopupMenu;
import javax.swing.ListCellRenderer;
import javax.swing.ListSelectionModel;

/**
 * Popup menu to choose an image from a list of options or from a file.
 */
class ImageOptionMenu {

    public JPopupMenu getPopupMenu() {
        return popupMenu;
    }

    public JFileChooser getFileChooser() {
        return fileChooser;
    }

    public ImageOptionMenu(OptionSpec spec, 
        JComponent parent, Rectangle aRect, EditorEnvironment environment) {
        // The spec supplies both the option items and the attributes that buildPopup reads.
        this.bundle = spec;
        // init data for display
        items = spec.getOptionModel().getItems().toArray();
        // init data for display
        if (environment == null) {
            browseLabel = CellContext.getDefault().getString(
                "IMAGE_OPTION_ITEM.BROWSE");
            noImageLabel = CellContext.getDefault().getString(
                "IMAGE_OPTION_ITEM.NO_IMAGE");
        } else {
            browseLabel = environment.getString(
                "IMAGE_OPTION_ITEM.BROWSE");
            noImageLabel = environment.getString(
                "IMAGE_OPTION_ITEM.NO_IMAGE");
            // use a fallback
            if ("IMAGE_OPTION_ITEM.BROWSE".equals(browseLabel)) {
                browseLabel = CellContext.getDefault().getString(
                    "IMAGE_OPTION_ITEM.BROWSE");
            }
            if ("IMAGE_OPTION_ITEM.NO_IMAGE".equals(noImageLabel)) {
                noImageLabel = CellContext.getDefault().getString(
                    "IMAGE_OPTION_ITEM.NO_IMAGE");
            }
        }
        this.parent = parent;
        // One chooser is created and reused for every browse, and it starts with the image filter
        // selected.
        this.fileChooser = new JFileChooser();
        ImageFileFilter filter = new ImageFileFilter();
        fileChooser.addChoosableFileFilter(filter);
        fileChooser.setFileFilter(filter);
        // Building comes last because it reads the items, both labels and the spec set above.
        buildPopup(aRect);
    }

    private void buildPopup(Rectangle aRect) {
        popupMenu = new JPopupMenu();
        JList list = new JList(items);
        // extract options from editors attributes
        ListCellRenderer renderer = (ListCellRenderer)
            bundle.getAttribute("ImageOptionItem.renderer");
        // The renderer is optional; without one the list keeps its default renderer and vertical
        // layout.
        if (renderer != null) {
            list.setCellRenderer(renderer);
            if (renderer instanceof ItemCellRenderer) {
                ItemCellRenderer r = (ItemCellRenderer) renderer;
                // Example: a 300 pixel wide rectangle and a renderer width of 64 give 4 columns
                // (4.69 truncated), and 10 items then need ceil(10 / 4) = 3 rows.
                int columns = (int) (aRect.getWidth() / r.width);
                list.setVisibleRowCount((int) Math.ceil((float) items.length / columns));
                list.setLayoutOrientation(JList.HORIZONTAL_WRAP);
            }
        }
        popupMenu.setBackground(Color.WHITE);
        list.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        list.setBackground(Color.WHITE);
        list.setOpaque(false);
        popupMenu.add(list);
        BrowseImageAction action = new BrowseImageAction(this, browseLabel);
        // add additional actions
        if (((Boolean) bundle.getAttribute("ImageOptionItem.allowBrowse")).booleanValue()) {
            popupMenu.addSeparator();
            popupMenu.add(action);
        }
        if (((Boolean) bundle.getAttribute("ImageOptionItem.allowEmptyImage")).booleanValue()) {
            popupMenu.addSeparator();
            popupMenu.add(new EmptyImageAction(this, noImageLabel));
        }
        // Clicks pick an item, mouse motion moves the highlight, and the popup listener turns a
        // hide without a choice into a cancel.
        list.addMouseListener(new ListClickListener(this, list));
        list.addMouseMotionListener(new ListHoverListener(this, list));
        popupMenu.addPopupMenuListener(new PopupMenuStateListener(this));
    }

    public void openFileChooser(JPopupMenu popupMenu) {
        // The dialog is modal and owned by the frame that contains the parent component.
        int selected = fileChooser.showOpenDialog(JOptionPane.getFrameForComponent(parent));
        if (selected == JFileChooser.APPROVE_OPTION) {
            try {
                // ImageIO.read returns null when no installed reader can decode the file, so the
                // item may carry a null image with a valid URL.
                URL url = fileChooser.getSelectedFile().toURL();
                BufferedImage image = ImageIO.read(url);
                // The flag is cleared before firing, so the hide that follows a selection is not
                // also reported as a cancel.
                closing = false;
                fireSelected(new ImageItem(image, url));
            } catch (MalformedURLException mue) {
                // A file that cannot be turned into a URL or read is handled like a cancelled
                // dialog.
                closing = true;
                fireCancelled();
            } catch (IOException ioe) {
                closing = true;
                fireCancelled();
            }
        } else {
            closing = true;
            fireCancelled();
        }
    }

    public void fireSelected(Object value) {
        if (!listeners.isEmpty()) {
            // Listeners are copied into an array first, so a listener that adds another during
            // notification does not disturb the loop.
            ImageOptionListener[] array = new ImageOptionListener[listeners.size()];
            listeners.toArray(array);
            for (int i = 0; i < array.length; i++) {
                array[i].onSelect(popupMenu, value);
            }
        }
    }

    public void fireCancelled() {
        if (!listeners.isEmpty()) {
            ImageOptionListener[] array = new ImageOptionListener[listeners.size()];
            listeners.toArray(array);
            for (int i = 0; i < array.length; i++) {
                array[i].onCancel();
            }
        }
    }

    public void addListener(ImageOptionListener l) {
        listeners.add(l);
    }

    private JPopupMenu popupMenu;
    private JFileChooser fileChooser;
    private OptionSpec bundle;
    private Object[] items;
    private String browseLabel;
    private String noImageLabel;
    private JComponent parent;
    // true if hiding the popup means that nothing was chosen
    private boolean closing = true;
    /**
     * Listeners are kept in registration order, and a listener added twice is notified twice.
     */
    private Collection listeners = new ArrayList();

    static JPopupMenu menuOf(ImageOptionMenu menu) {
        return menu.popupMenu;
    }

    /**
     * Returns the value just stored.
     */
    static boolean setClosing(ImageOptionMenu menu, boolean value) {
        return menu.closing = value;
    }

    static Object[] itemsOf(ImageOptionMenu menu) {
        return menu.items;
    }

    static boolean isClosing(ImageOptionMenu menu) {
        return menu.closing;
    }

}
