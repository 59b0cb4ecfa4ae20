package com.welneria.obf.diagram;

/**
 * An object that provides access to the current context of editing,
 * such as the view, editor and the current edit handler.
 */
public interface EditorContext2
{
  /**
   * Returns the view of this handler.
   *
   */
  public CanvasHost getView();

  /**
   * Sets a new edit listener.
   * @param l the desired edit listener or <code>null</code>.
   */
  public void setEditListener( Handler l );

  /**
   * Returns the editor.
   *
   */
  public ViewHost getEditor();
}
