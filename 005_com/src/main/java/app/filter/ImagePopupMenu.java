/*
 * Builds the popup that lists an option source's image choices in a JList, optionally followed by
 * Browse and No Image entries, and reports the outcome to registered SelectionListeners. A click
 * on a list item, a No Image click, or a file read without an IOException through the chooser each
 * clears suppressDismiss and fires fireSelected. Cancelling the menu, or hiding it while
 * suppressDismiss is still true, fires fireCanceled. suppressDismiss is set back to true every
 * time the menu becomes visible, so it marks a close without a pick.
 */
package app.filter;

import java.awt.Color;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseMotionAdapter;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collection;

import javax.imageio.ImageIO;
import javax.swing.AbstractAction;
import javax.swing.JComponent;
import javax.swing.JFileChooser;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPopupMenu;
import javax.swing.ListCellRenderer;
import javax.swing.event.PopupMenuEvent;
import javax.swing.event.PopupMenuListener;

class ImagePopupMenu {
    private JPopupMenu popup;
    /**
     * Snapshot of the choices taken at construction; later changes to the source do not reach an
     * open popup.
     */
    private Object[] items;
    private OptionSource model;
    private String browseLabel;
    private JComponent owner;
    private String noImageLabel;
    /**
     * True while the menu is open with nothing picked; a hide in that state counts as a cancel.
     */
    private boolean suppressDismiss;
    private JFileChooser fileChooser;
    private Collection listeners;

    public JPopupMenu getPopupMenu() {
        return this.popup;
    }

    public JFileChooser getFileChooser() {
        return this.fileChooser;
    }

    public ImagePopupMenu(OptionSource optionSource, JComponent owner, Rectangle bounds, Translator resources) {
        // Starts true, so a close before any pick is treated as a cancel.
        this.suppressDismiss = true;
        this.listeners = new ArrayList();
        this.model = optionSource;
        this.items = optionSource.getChoices().getItems().toArray();
        // Without a translator, both labels come from the application context.
        if (resources == null) {
            this.browseLabel = AppContext.current().translate("IMAGE_OPTION_ITEM.BROWSE");
            this.noImageLabel = AppContext.current().translate("IMAGE_OPTION_ITEM.NO_IMAGE");
        }
        if (resources != null || PropertyMap.FLAG != 0) {
            this.browseLabel = resources.translate("IMAGE_OPTION_ITEM.BROWSE");
            this.noImageLabel = resources.translate("IMAGE_OPTION_ITEM.NO_IMAGE");
            // A translator that returns the key itself has no entry for it, so that label falls
            // back to the application context.
            if ("IMAGE_OPTION_ITEM.BROWSE".equals(this.browseLabel)) {
                this.browseLabel = AppContext.current().translate("IMAGE_OPTION_ITEM.BROWSE");
            }
            if ("IMAGE_OPTION_ITEM.NO_IMAGE".equals(this.noImageLabel)) {
                this.noImageLabel = AppContext.current().translate("IMAGE_OPTION_ITEM.NO_IMAGE");
            }
        }
        this.owner = owner;
        // Each popup gets its own chooser, with the image filter added and preselected.
        this.fileChooser = new JFileChooser();
        ImageFileFilter filter = new ImageFileFilter();
        this.fileChooser.addChoosableFileFilter(filter);
        this.fileChooser.setFileFilter(filter);
        buildPopup(bounds);
    }

    private void buildPopup(Rectangle parentBounds) {
        this.popup = new JPopupMenu();
        JList imageList = new JList(this.items);
        ListCellRenderer renderer = (ListCellRenderer) this.model.getOption("ImageOptionItem.renderer");
        if (renderer != null) {
            imageList.setCellRenderer(renderer);
            if (renderer instanceof GridCellRenderer) {
                GridCellRenderer gridRenderer = (GridCellRenderer) renderer;
                // The column count is the parent width divided by the cell width, truncated, and
                // the rows are rounded up: 100 / 32 gives 3 columns, and 7 items give ceil(7 / 3)
                // = 3 rows.
                int columnCount = (int) (parentBounds.getWidth() / gridRenderer.cellWidth);
                int rowCount = (int) Math.ceil((float) this.items.length / columnCount);
                imageList.setVisibleRowCount(rowCount);
                // 2 is JList.HORIZONTAL_WRAP, which fills the grid row by row.
                imageList.setLayoutOrientation(2);
            }
        }
        this.popup.setBackground(Color.WHITE);
        // 0 is single selection, so only one cell is highlighted at a time.
        imageList.setSelectionMode(0);
        imageList.setBackground(Color.WHITE);
        imageList.setOpaque(false);
        this.popup.add(imageList);
        AbstractAction browseAction = new AbstractAction(this.browseLabel) {
            private final ImagePopupMenu parent;

            {
                this.parent = ImagePopupMenu.this;
            }

            @Override
            public void actionPerformed(ActionEvent e) {
                this.parent.chooseFile(ImagePopupMenu.popupOf(this.parent));
            }
        };
        // Both this flag and the empty-image flag must be Booleans on the source; a missing one
        // throws NullPointerException when unboxed.
        Boolean allowBrowse = (Boolean) this.model.getOption("ImageOptionItem.allowBrowse");
        if (allowBrowse.booleanValue()) {
            this.popup.addSeparator();
            this.popup.add(browseAction);
        }
        Boolean allowNoImage = (Boolean) this.model.getOption("ImageOptionItem.allowEmptyImage");
        if (allowNoImage.booleanValue()) {
            this.popup.addSeparator();
            this.popup.add(new AbstractAction(this.noImageLabel) {
                private final ImagePopupMenu parent;

                {
                    this.parent = ImagePopupMenu.this;
                }

                @Override
                public void actionPerformed(ActionEvent e) {
                    ImagePopupMenu.setDismissSuppressed(this.parent, false);
                    // A selection with no image and no URL stands for the no-image choice.
                    this.parent.fireSelected(new ImageSelection(null, null));
                }
            });
        }
        imageList.addMouseListener(new MouseAdapter() {
            private final JList view;
            private final ImagePopupMenu parent;

            {
                this.parent = ImagePopupMenu.this;
                this.view = imageList;
            }

            @Override
            public void mouseClicked(MouseEvent e) {
                // Maps the click point to the nearest cell index and sends the matching item from
                // the snapshot.
                int selectedIndex = this.view.locationToIndex(e.getPoint());
                Object selectedValue = ImagePopupMenu.itemsOf(this.parent)[selectedIndex];
                ImagePopupMenu.setDismissSuppressed(this.parent, false);
                this.parent.fireSelected(selectedValue);
            }
        });
        imageList.addMouseMotionListener(new MouseMotionAdapter() {
            private final JList view;
            private final ImagePopupMenu parent;

            {
                this.parent = ImagePopupMenu.this;
                this.view = imageList;
            }

            @Override
            public void mouseMoved(MouseEvent e) {
                int newSelectIndex = this.view.locationToIndex(e.getPoint());
                // Moving the pointer moves the selection, so the cell under the pointer stays
                // highlighted.
                this.view.setSelectedIndex(newSelectIndex);
            }
        });
        this.popup.addPopupMenuListener(new PopupMenuListener() {
            private final ImagePopupMenu parent;

            {
                this.parent = ImagePopupMenu.this;
            }

            @Override
            public void popupMenuCanceled(PopupMenuEvent e) {
                // Marks the close as a cancel before notifying listeners.
                ImagePopupMenu.setDismissSuppressed(this.parent, true);
                this.parent.fireCanceled();
            }

            @Override
            public void popupMenuWillBecomeInvisible(PopupMenuEvent e) {
                // Fires a cancel only if no selection cleared the flag first.
                if (ImagePopupMenu.isDismissSuppressed(this.parent)) {
                    this.parent.fireCanceled();
                }
            }

            @Override
            public void popupMenuWillBecomeVisible(PopupMenuEvent e) {
                // Re-armed on each show, so a pick from an earlier showing does not carry over.
                ImagePopupMenu.setDismissSuppressed(this.parent, true);
            }
        });
    }

    public void chooseFile(JPopupMenu popupMenu) {
        int option = this.fileChooser.showOpenDialog(JOptionPane.getFrameForComponent(this.owner));
        // 0 is JFileChooser.APPROVE_OPTION; any other result, such as dismissing the dialog, is
        // reported as a cancel.
        if (option == 0) {
            try {
                URL url = this.fileChooser.getSelectedFile().toURL();
                try {
                    // ImageIO.read returns null for a file no installed reader can decode; that
                    // null image is still passed on along with its URL.
                    BufferedImage originalImage = ImageIO.read(url);
                    this.suppressDismiss = false;
                    fireSelected(new ImageSelection(originalImage, url));
                } catch (IOException ignored) {
                    // A file that cannot be read is reported as a cancel rather than a selection.
                    this.suppressDismiss = true;
                    fireCanceled();
                    if (PropertyMap.FLAG != 0) {
                        this.suppressDismiss = true;
                        fireCanceled();
                    }
                }
            } catch (MalformedURLException badUrl) {
                this.suppressDismiss = true;
                fireCanceled();
            }
        } else {
            this.suppressDismiss = true;
            fireCanceled();
        }
    }

    public void fireSelected(Object value) {
        if (!this.listeners.isEmpty()) {
            // Listeners are copied to an array before dispatch, so listeners added during a
            // callback are not called in this round.
            SelectionListener[] array = new SelectionListener[this.listeners.size()];
            this.listeners.toArray(array);
            int i = 0;
            while (true) {
                if (i >= array.length) {
                    break;
                }
                // The popup is passed along so a listener can hide it.
                array[i].onSelected(this.popup, value);
                i++;
                if (PropertyMap.FLAG != 0) {
                    break;
                }
            }
        }
    }

    public void fireCanceled() {
        if (!this.listeners.isEmpty()) {
            SelectionListener[] array = new SelectionListener[this.listeners.size()];
            this.listeners.toArray(array);
            int i = 0;
            while (true) {
                if (i >= array.length) {
                    break;
                }
                array[i].onCanceled();
                i++;
                if (PropertyMap.FLAG != 0) {
                    break;
                }
            }
        }
    }

    public void addListener(SelectionListener listener) {
        this.listeners.add(listener);
    }

    /**
     * These static accessors let the anonymous listener classes reach the popup's private state.
     */
    static JPopupMenu popupOf(ImagePopupMenu imagePopupMenu) {
        return imagePopupMenu.popup;
    }

    static boolean setDismissSuppressed(ImagePopupMenu imagePopupMenu, boolean suppressed) {
        imagePopupMenu.suppressDismiss = suppressed;
        return suppressed;
    }

    static Object[] itemsOf(ImagePopupMenu imagePopupMenu) {
        return imagePopupMenu.items;
    }

    static boolean isDismissSuppressed(ImagePopupMenu imagePopupMenu) {
        return imagePopupMenu.suppressDismiss;
    }

    interface SelectionListener {
        void onSelected(JPopupMenu menu, Object value);

        void onCanceled();
    }
}
