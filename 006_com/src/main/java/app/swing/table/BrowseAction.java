/*
 * Menu action that opens the owner's file chooser when the Browse entry is picked, passing along
 * the owner's popup menu.
 */
package app.swing.table;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;

class BrowseAction extends AbstractAction {
  private final ImageOptionMenu2 owner;

  BrowseAction(ImageOptionMenu2 owner, String label) {
    super(label);
    this.owner = owner;
  }

  public void actionPerformed(ActionEvent e) {
    owner.browseFile(ImageOptionMenu2.popupMenuOf(owner));
  }
}
