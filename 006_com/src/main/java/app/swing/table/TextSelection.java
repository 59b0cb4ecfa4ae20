package app.swing.table;

/**
 * Interface for controlling the editor text.
 */
interface TextSelection {
  /**
   * Selects text.
   * @param aBegin Index of selection begin.
   * @param anEnd Index of selection end.
   */
  public void select(int aBegin, int anEnd);

  /**
   * Selects all text.
   */
  public void selectAll();
}
