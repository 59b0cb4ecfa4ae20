/*
 * Builds and drives an image-picking popup for a table cell. The popup holds a JList of the images
 * from the option source's image provider, plus optional Browse and no-image entries that are
 * switched on by options. The package's helper listeners and actions, and browseFile, report a
 * choice through notifySelected or a dismissal through notifyCancelled, and every registered
 * ImageOptionListener2 hears each event. The pending flag ties these together: it is set when the
 * popup shows and cleared by each selection path. If it is still set when the popup hides, the
 * hide counts as a cancellation.
 */
package app.swing.table;

import java.awt.Color;
import java.awt.Rectangle;
import java.io.File;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collection;

import javax.swing.JComponent;
import javax.swing.JFileChooser;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPopupMenu;
import javax.swing.ListCellRenderer;
import javax.swing.ListSelectionModel;
import javax.swing.filechooser.FileFilter;

class ImageOptionMenu2 {
  private JPopupMenu popupMenu;

  private Object[] items;

  private OptionHost optionSource;

  private JFileChooser fileChooser;

  private String noImageLabel;
  private String browseLabel;

  private JComponent parent;

  /**
   * True while no value has been chosen. Selection paths set it false before notifying, and
   * PopupCloseListener treats a hide with this still true as a cancel.
   */
  private boolean pending = true;

  /**
   * Plain ArrayList, so listeners are called in the order they were added, and one added twice is
   * called twice.
   */
  private Collection listeners = new ArrayList();

  public JPopupMenu getPopupMenu() {
    return popupMenu;
  }

  public JFileChooser getFileChooser() {
    return fileChooser;
  }

  public ImageOptionMenu2(OptionHost optionSource, JComponent parent,
                          Rectangle cellRect, EditorEnvironment env) {
    this.optionSource = optionSource;
    // Snapshot of the provider's images taken at construction. Array positions match the JList
    // rows, which ItemClickListener relies on.
    items = optionSource.getImageProvider().getImages().toArray();
    if (env == null) {
      browseLabel = CellContext.getInstance()
              .getString("IMAGE_OPTION_ITEM.BROWSE");
      noImageLabel = CellContext.getInstance()
              .getString("IMAGE_OPTION_ITEM.NO_IMAGE");
    } else {
      browseLabel = env.getString(
              "IMAGE_OPTION_ITEM.BROWSE");
      noImageLabel = env.getString(
              "IMAGE_OPTION_ITEM.NO_IMAGE");
      // an unresolved key comes back unchanged; fall back to the shared texts
      if ("IMAGE_OPTION_ITEM.BROWSE"
              .equals(browseLabel)) {
        browseLabel = CellContext.getInstance()
                .getString("IMAGE_OPTION_ITEM.BROWSE");
      }
      if ("IMAGE_OPTION_ITEM.NO_IMAGE"
              .equals(noImageLabel)) {
        noImageLabel = CellContext.getInstance()
                .getString("IMAGE_OPTION_ITEM.NO_IMAGE");
      }
    }
    this.parent = parent;
    fileChooser = new JFileChooser();
    // The custom filter is used only if the option holds a FileFilter; anything else, null
    // included, falls back to ImageFileFilter. Setting it as both choosable and current makes it
    // the filter that is active when the dialog opens.
    Object fileFilter = optionSource
            .getOption("IconOptionItem.CUSTOM_FILE_FILTER");
    FileFilter filter = fileFilter instanceof FileFilter
            ? (FileFilter) fileFilter
            : new ImageFileFilter();
    fileChooser.addChoosableFileFilter(filter);
    fileChooser.setFileFilter(filter);
    buildPopup(cellRect);
  }

  private void buildPopup(Rectangle cellRect) {
    popupMenu = new JPopupMenu();
    JList list = new JList(items);
    ListCellRenderer renderer = (ListCellRenderer) optionSource
            .getOption("IconOptionItem.ATTRIBUTE_LISTCELL_RENDERER");
    if (renderer != null) {
      list.setCellRenderer(renderer);
      if (renderer instanceof EmptyElementIterator) {
        EmptyElementIterator spacing = (EmptyElementIterator) renderer;
        // Items per row is the cell width divided by the renderer's item width. For example, a
        // 200-pixel cell with itemWidth 40 fits 5 per row, so 12 images need ceil(12 / 5.0) = 3
        // visible rows.
        int v = (int) (cellRect.getWidth() / spacing.itemWidth);
        int rows = (int) Math.ceil((float) items.length / v);
        list.setVisibleRowCount(rows);
        list.setLayoutOrientation(JList.HORIZONTAL_WRAP);
      }
    }
    popupMenu.setBackground(Color.WHITE);
    list.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
    list.setBackground(Color.WHITE);
    list.setOpaque(false);
    popupMenu.add(list);
    BrowseAction browseAction = new BrowseAction(this,
            browseLabel);
    // The ALLOW_BROWSE and ALLOW_EMPTY_ICON options must hold Boolean values, because they are
    // cast and unboxed without a null check.
    boolean allowBrowse = ((Boolean) optionSource
            .getOption("IconOptionItem.ALLOW_BROWSE"))
            .booleanValue();
    if (allowBrowse) {
      popupMenu.addSeparator();
      popupMenu.add(browseAction);
    }
    boolean allowEmptyIcon = ((Boolean) optionSource
            .getOption("IconOptionItem.ALLOW_EMPTY_ICON"))
            .booleanValue();
    if (allowEmptyIcon) {
      // Read once here. The action passes this same object to listeners each time the no-image
      // entry is chosen.
      Object value = optionSource
              .getOption("IconOptionItem.EMPTY_ICON_VALUE");
      popupMenu.addSeparator();
      popupMenu.add(
              new EmptyIconAction(this, noImageLabel, value));
    }
    list.addMouseListener(new ItemClickListener(this, list));
    list.addMouseMotionListener(new ItemHoverListener(this, list));
    popupMenu.addPopupMenuListener(new PopupCloseListener(this));
  }

  /**
   * A result of 0 is JFileChooser.APPROVE_OPTION. On approval the chosen file is loaded through
   * the image provider and reported as the selection. A bad URL, a failed load or a dismissed
   * dialog all restore pending and report a cancel instead.
   */
  public void browseFile(JPopupMenu popupMenu) {
    if (fileChooser.showOpenDialog(
            JOptionPane.getFrameForComponent(parent)) == 0) {
      try {
        File file = fileChooser.getSelectedFile();
        URL url = file.toURL();
        // Cleared before notifying, so any popup hide that listeners trigger is not also reported
        // as a cancel.
        pending = false;
        notifySelected(optionSource.getImageProvider().loadImage(url));
      } catch (MalformedURLException e) {
        pending = true;
        notifyCancelled();
      } catch (IOException e) {
        pending = true;
        notifyCancelled();
      }
    } else {
      pending = true;
      notifyCancelled();
    }
  }

  public void notifySelected(Object value) {
    if (!listeners.isEmpty()) {
      ImageOptionListener2[] arr = new ImageOptionListener2[listeners
              .size()];
      // Listeners are copied into an array first, so the loop iterates a snapshot, and a listener
      // added during a callback is not called in this round.
      listeners.toArray(arr);
      for (int i = 0; i < arr.length; i++) {
        ImageOptionListener2 l = arr[i];
        l.onOptionSelected(popupMenu, value);
      }
    }
  }

  public void notifyCancelled() {
    if (!listeners.isEmpty()) {
      ImageOptionListener2[] arr = new ImageOptionListener2[listeners
              .size()];
      listeners.toArray(arr);
      for (int i = 0; i < arr.length; i++) {
        ImageOptionListener2 l = arr[i];
        l.onCancelled();
      }
    }
  }

  public void addListener(ImageOptionListener2 l) {
    listeners.add(l);
  }

  /**
   * Static accessors that let the package's helper listeners and actions read and change this
   * object's private state. setPendingOf returns the value it assigned.
   */
  static JPopupMenu popupMenuOf(ImageOptionMenu2 x) {
    return x.popupMenu;
  }

  static boolean setPendingOf(ImageOptionMenu2 x, boolean bl) {
    return x.pending = bl;
  }

  static Object[] itemsOf(ImageOptionMenu2 x) {
    return x.items;
  }

  static boolean isPendingOf(ImageOptionMenu2 x) {
    return x.pending;
  }
}
