/*
 * Wraps a HighlightRenderer and passes search highlighting and bounds on to it. The wrapped
 * renderer is exposed as the renderer and, when it implements ListFormatter, as the formatter as
 * well.
 */
package com.zendeno.frontend.result.table;

import com.welneria.framework.gui.search.HighlightRenderer;
import com.welneria.framework.gui.search.HighlightRendererSupport;

import java.awt.Component;

import javax.swing.JTable;
import javax.swing.table.TableCellRenderer;

public class DelegatingRenderer extends HighlightRendererSupport implements RendererProvider
{
   private HighlightRenderer delegate;

   public DelegatingRenderer(HighlightRenderer delegate)
   {
      this.delegate = delegate;
   }

   public HighlightRenderer getDelegate()
   {
      return delegate;
   }

   @Override
   public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int col)
   {
      // The super call first updates this wrapper's highlight state; the delegate then gets the
      // pattern only while highlighting is active, and null otherwise.
      super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, col);
      delegate.setHighlightPattern(isHighlightActive() ? getHighlightPattern() : null);
      return delegate.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, col);
   }

   @Override
   public void setBounds(int x, int y, int width, int height)
   {
      // Bounds go to the delegate first, and this component then copies the bounds the delegate
      // actually holds, so both keep the same size.
      delegate.setBounds(x, y, width, height);
      super.setBounds(delegate.getX(), delegate.getY(), delegate.getWidth(), delegate.getHeight());
   }

   @Override
   public ListFormatter getFormatter()
   {
      return this.delegate instanceof ListFormatter lf ? lf : null;
   }

   @Override
   public TableCellRenderer getRenderer()
   {
      return this.delegate;
   }
}
