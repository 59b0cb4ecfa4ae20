/*
 * A progress header: a padded separator sits above a ProgressPanel, and the header's height is
 * measured once when it is built. The four setters only queue their change with invokeLater, so
 * any thread may call them while the ProgressPanel itself is touched only on the event thread.
 * placeAbove then sizes the panel to that stored height and sets it directly over a given
 * rectangle.
 */
package com.welneria.framework.wizard;

import com.welneria.framework.gui.ProgressPanel;
import com.welneria.framework.gui.SwingLafUtils;

import java.awt.BorderLayout;
import java.awt.Insets;
import java.awt.Rectangle;

import javax.swing.BorderFactory;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JSeparator;
import javax.swing.SwingUtilities;

public class WizardHeader extends JPanel {
   private ProgressPanel contentArea;
   private int headerHeight;

   public WizardHeader() {
      contentArea = new ProgressPanel(true);
      setLayout(new BorderLayout());
      JSeparator separator = SwingLafUtils.newSeparator();
      separator.setBorder(BorderFactory.createEmptyBorder(5, 0, 5, 0));
      add(separator, BorderLayout.NORTH);
      add(contentArea, BorderLayout.CENTER);
      Insets i = getInsets();
      // Measured once from preferred sizes plus insets; later text or border changes do not update
      // it, and placeAbove relies on this value.
      headerHeight = preferredHeight(separator) + preferredHeight(contentArea) + i.top + i.bottom;
   }

   private int preferredHeight(JComponent c) {
      Insets i = c.getInsets();
      return c.getPreferredSize().height + i.top + i.bottom;
   }

   public void setMessage(final String message) {
      SwingUtilities.invokeLater(new Runnable() {
         @Override
         public void run() {
            contentArea.setStatusText(message);
         }
      });
   }

   public void setDetail(final String detail) {
      SwingUtilities.invokeLater(new Runnable() {
         @Override
         public void run() {
            contentArea.setDetailText(detail);
         }
      });
   }

   public void setProgress(final int progress) {
      SwingUtilities.invokeLater(new Runnable() {
         @Override
         public void run() {
            contentArea.setProgressValue(progress);
         }
      });
   }

   public void setBusy(final boolean busy) {
      SwingUtilities.invokeLater(new Runnable() {
         @Override
         public void run() {
            contentArea.setIndeterminate(busy);
         }
      });
   }

   public void placeAbove(Rectangle bounds) {
      Rectangle hBounds = new Rectangle();
      hBounds.width = bounds.width;
      hBounds.height = headerHeight;
      hBounds.x = bounds.x;
      // The header ends exactly where bounds begins: bounds (10, 100, 300, 50) with headerHeight
      // 40 gives (10, 60, 300, 40).
      hBounds.y = bounds.y - headerHeight;
      setBounds(hBounds);
   }
}
