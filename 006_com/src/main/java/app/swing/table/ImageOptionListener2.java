/*
 * Callback contract for the image popup: either a chosen value with its popup, or a cancellation.
 */
package app.swing.table;

import javax.swing.JPopupMenu;

interface ImageOptionListener2 {
  void onOptionSelected(JPopupMenu popup, Object value);

  void onCancelled();
}
