package app.filter;

import java.awt.Component;

import javax.swing.DefaultListCellRenderer;
import javax.swing.JList;
import javax.swing.JTable;
import javax.swing.ListCellRenderer;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.TableCellRenderer;

/**
 * A dispatching renderer. The null marker is rendered by the default renderers, all other values
 * by the current renderers.
 */
final class RendererDispatcher implements ContextSupport.ContextAware, ListCellRenderer, TableCellRenderer {

  /**
   * Current list renderer.
   */
  private ListCellRenderer listRenderer;

  /**
   * The default list renderer.
   */
  private final ListCellRenderer defaultListRenderer = new DefaultListCellRenderer();

  /**
   * Current table renderer.
   */
  private TableCellRenderer tableRenderer;

  /**
   * Default table renderer.
   */
  private final TableCellRenderer defaultTableRenderer = new DefaultTableCellRenderer();

  /**
   * Context
   */
  private Context context;

  /**
   * Creates a new RendererDispatcher object.
   */
  public RendererDispatcher() {
    // Both current renderers start as the defaults so that dispatch never hits a null renderer
    // right after construction.
    this.listRenderer = defaultListRenderer;
    this.tableRenderer = defaultTableRenderer;
  }

  /**
   * Returns the list renderer.
   */
  public ListCellRenderer getListRenderer() {
    return listRenderer;
  }

  /**
   * Sets the renderer to use for rendering the lists cells.
   */
  public void setListRenderer(ListCellRenderer pRenderer) {
    // null falls back to the default list renderer, so the list side always has a renderer.
    this.listRenderer = (pRenderer != null) ? pRenderer : defaultListRenderer;
  }

  /**
   * Creates the dispatched component.
   */
  public Component getListCellRendererComponent(JList pList, Object pValue, int pIndex,
      boolean pSelected, boolean pFoc) {
    // The marker is compared by identity and passed on as null, so the default renderer shows an
    // empty cell instead of the marker object.
    if (pValue == Settings.NULL_MARKER) {
      return defaultListRenderer.getListCellRendererComponent(pList, null, pIndex, pSelected, pFoc);
    }

    return listRenderer.getListCellRendererComponent(pList, pValue, pIndex, pSelected, pFoc);
  }

  /**
   * Returns the table renderer.
   */
  public TableCellRenderer getTableRenderer() {
    return tableRenderer;
  }

  /**
   * Sets the renderer to use for rendering the tables cells.
   */
  public void setTableRenderer(TableCellRenderer pRenderer) {
    // Unlike setListRenderer this keeps null, so a later non-marker table cell would throw
    // NullPointerException.
    this.tableRenderer = pRenderer;
  }

  /**
   * Creates the dispatched component.
   */
  public Component getTableCellRendererComponent(JTable pTable, Object pValue, boolean pSelected,
      boolean pHasFocus, int pRow, int pColumn) {
    if (pValue == Settings.NULL_MARKER) {
      return defaultTableRenderer.getTableCellRendererComponent(pTable, null, pSelected, pHasFocus,
          pRow, pColumn);
    }

    return tableRenderer.getTableCellRendererComponent(pTable, pValue, pSelected, pHasFocus, pRow,
        pColumn);
  }

  /**
   * @see ContextSupport.ContextAware#setContext
   */
  public void setContext(Context pContext) {
    // The context is passed to the defaults and to the current renderers, as either may be
    // rendering; a renderer set afterwards does not receive it until this is called again.
    this.context = pContext;

    if (defaultTableRenderer instanceof ContextSupport.ContextAware) {
      ((ContextSupport.ContextAware) defaultTableRenderer).setContext(pContext);
    }

    if (tableRenderer instanceof ContextSupport.ContextAware) {
      ((ContextSupport.ContextAware) tableRenderer).setContext(pContext);
    }

    if (defaultListRenderer instanceof ContextSupport.ContextAware) {
      ((ContextSupport.ContextAware) defaultListRenderer).setContext(pContext);
    }

    if (listRenderer instanceof ContextSupport.ContextAware) {
      ((ContextSupport.ContextAware) listRenderer).setContext(pContext);
    }
  }

  /**
   * @see ContextSupport.ContextAware#getContext
   */
  public Context getContext() {
    return context;
  }
}
