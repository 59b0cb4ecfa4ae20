/*
 * Statistics panel for allocation trees that supplies the HTML titles of its subtree and
 * entire-tree sections and the headers of its two count columns. Each section title is a paragraph
 * followed by a bullet list whose items depend on the base panel's showsTotals and showsSelf
 * flags, plus showsAlt, which this class fixes to true.
 */
package com.zendeno.frontend.allocation3;

import com.welneria.framework.gui.SwingLafUtils;
import com.welneria.framework.gui.SwingUtils;
import com.zendeno.frontend.allocation2.Messages2;
import com.zendeno.frontend.ui.stats.StatsPanel;

import java.util.ArrayList;
import java.util.List;

public class AllocationStatistics extends StatsPanel {

   public AllocationStatistics() {
      buildLayout();
   }

   @Override
   protected boolean showsAlt() {
      return true;
   }


   @Override
   protected String getTotalTitle() {
      // Example: with showsTotals true and showsSelf false the list holds the total, self and
      // self-count bullets, since showsAlt is always true here.
      List<String> bullets = new ArrayList<>();
      if (showsTotals()) {
         bullets.add(Messages2.getMessage("statistics.allocation.subtree.total"));
         bullets.add(Messages2.getMessage("statistics.allocation.subtree.self"));
      }
      if (showsSelf()) {
         bullets.add(Messages2.getMessage("statistics.allocation.subtree.total.count"));
      }
      if (showsAlt()) {
         bullets.add(Messages2.getMessage("statistics.allocation.subtree.self.count"));
      }

      return Messages2.getTextMessage("statistics.allocation.subtree", "<p>Statistics for allocations in the <b>selected subtree</b> including recursive calls to the same node.</p>") + SwingLafUtils.htmlBulletList(bullets);
   }


   @Override
   protected String getSelfTitle() {
      // Same bullet rules as getTotalTitle, but using the entire-tree message keys.
      List<String> bullets = new ArrayList<>();
      if (showsTotals()) {
         bullets.add(Messages2.getMessage("statistics.allocation.all.total"));
         bullets.add(Messages2.getMessage("statistics.allocation.all.self"));
      }
      if (showsSelf()) {
         bullets.add(Messages2.getMessage("statistics.allocation.all.total.count"));
      }
      if (showsAlt()) {
         bullets.add(Messages2.getMessage("statistics.allocation.all.self.count"));
      }

      return Messages2.getTextMessage("statistics.allocation.all", "<p>Statistics for allocations in the <b>entire tree</b> that is shown in this view.</p>") + SwingLafUtils.htmlBulletList(bullets);
   }

   /**
    * The extra column header is the total allocation count message; getAltTitle gives the self
    * count header.
    */
   @Override
   protected String getExtraTitle() {
      return Messages2.getMessage("total.allocation.count.column");
   }

   @Override
   protected String getAltTitle() {
      return Messages2.getMessage("self.allocation.count.column");
   }

}
