/*
 * Edits the description of an AddBookmarkCommand inside an action panel. createRenderer builds the
 * text field and getCenterComponent lays it out beside a label. updateRenderer copies the
 * command's description into the field, and commit writes the trimmed text back before the base
 * commit.
 */
package com.zendeno.frontend.settings.editor.panel;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

import com.zendeno.frontend.settings.action.AddBookmarkCommand;

import net.miginfocom.swing.MigLayout;

public class BookmarkDescriptionPanel extends BaseActionPanel {
  private JTextField descriptionField;

  public BookmarkDescriptionPanel(ActionsMenu actionsMenu) {
    super(actionsMenu);
  }

  @Override
  public void setVersion(String propName) {
    super.setVersion(propName);

    // When the named property is "description", focus moves to the field that edits it.
    if (propName.equals("description"))
      descriptionField.requestFocus();
  }

  public void commit() {
    // Text is trimmed before storing, so "  note " is saved as "note". The command is updated
    // before the base commit runs.
    getBookmark().setDescription(descriptionField.getText().trim());
    super.commit();
  }

  protected void updateRenderer() {
    super.updateRenderer();

    AddBookmarkCommand d = getBookmark();
    descriptionField.setText(d.getDescription());
  }

  private AddBookmarkCommand getBookmark() {
    // This cast assumes the panel's value is always an AddBookmarkCommand.
    return (AddBookmarkCommand)getValue();
  }

  protected void createRenderer() {
    super.createRenderer();

    descriptionField = new JTextField();
    styleTextField(descriptionField);
  }

  protected JComponent getCenterComponent() {
    // The layout uses zero insets and two columns: the label, then a field that fills and grows.
    JPanel p = new JPanel(new MigLayout("insets 0, wrap", "[][fill, grow]", "[]"));
    styleComponent(p);
    p.add(styleComponent(new JLabel("Description:")));
    p.add(descriptionField);

    return p;
  }
}
