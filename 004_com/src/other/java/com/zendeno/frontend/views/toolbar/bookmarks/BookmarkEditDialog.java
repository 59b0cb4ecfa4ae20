/*
 * A dialog that edits one bookmark's description, custom color and dashed flag. setBookmark must
 * be called before the dialog is shown, since showing copies the bookmark's values into the panel.
 * OK writes the panel's values back into the same object.
 */
package com.zendeno.frontend.views.toolbar.bookmarks;

import com.welneria.framework.gui.SwingLafUtils;
import com.welneria.framework.gui.GuiUtils;
import com.welneria.framework.gui.OkCancelDialog;
import com.zendeno.core.events.Bookmark;
import com.zendeno.frontend.FrontendMessages;
import com.zendeno.frontend.DialogUtil;

import java.awt.Color;
import java.awt.Window;

import javax.swing.JComponent;

public class BookmarkEditDialog extends OkCancelDialog
{
  private BookmarkPropertiesPanel panel;
  private Bookmark bookmark;

  public BookmarkEditDialog(Window parent)
  {
    super(parent);
    initDialog();
  }

  public void setBookmark(Bookmark bookmark)
  {
    this.bookmark = bookmark;
  }

  @Override
  protected String getTitleText()
  {
    return FrontendMessages.getMessage("edit.bookmark.title");
  }

  @Override
  protected void createComponents()
  {
    super.createComponents();

    panel = new BookmarkPropertiesPanel(null);

    SwingLafUtils.setTitledBorder(panel, FrontendMessages.getMessage("bookmark.properties.title"));

    // Black is the chooser's starting color; because showing sets the color only for bookmarks
    // with a custom color, the chooser otherwise keeps the last color it held.
    panel.setColor(Color.BLACK);
  }

  @Override
  protected JComponent getContentComponent()
  {
    return panel;
  }

  @Override
  protected int getContentWidth()
  {
    return 400;
  }

  @Override
  protected int getContentHeight()
  {
    return -1;
  }

  @Override
  public void setVisible(boolean b)
  {
    if (b)
    {
      panel.setDescription(bookmark.getDescription());

      boolean customColor = bookmark.hasColor();

      panel.setCustomColor(customColor);

      if (customColor)
      {
        panel.setColor(bookmark.getColor());
      }

      panel.setDashed(bookmark.isDashed());
    }

    super.setVisible(b);
  }

  @Override
  protected void onOk()
  {
    // The description is trimmed, so one made only of spaces also counts as empty.
    if (panel.getDescription().length() == 0)
    {
      panel.focusDescription();
      DialogUtil.showMessage(this, FrontendMessages.getMessage("enter.description.alert"), null, 2);
      // Returning without calling super.onOk leaves the dialog open with the bookmark unchanged.
      return;
    }

    bookmark.setDescription(panel.getDescription());
    // A default color is stored as null.
    bookmark.setColor(panel.isCustomColor() ? panel.getColor() : null);
    bookmark.setDashed(Boolean.valueOf(panel.isDashed()));

    super.onOk();
  }
}
