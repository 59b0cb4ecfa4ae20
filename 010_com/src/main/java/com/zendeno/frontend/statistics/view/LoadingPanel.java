/*
 * Centres a busy spinner that shows the given text. The spinner runs while the panel is shown, and
 * it is stopped with its progress reset to 0 when hidden, so a reused panel starts from zero. The
 * inherited listener additionally asks the owner for a refresh on showing.
 */
package com.zendeno.frontend.statistics.view;

import com.zendeno.frontend.view.ProfileContext;
import com.zendeno.frontend.export.ViewBase;
import com.zendeno.frontend.widgets.busy.BusyPanel;

import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;

import net.miginfocom.swing.MigLayout;

public class LoadingPanel
   <F extends ProfileContext>
   extends AbstractStatisticsPanel<F>
{
   protected BusyPanel spinner;
   private String text;

   public LoadingPanel(ViewBase<F> owner, String text) {
      super(owner);

      this.text = text;

      createSpinner();
      layoutComponents();

      addListeners();
   }

   /**
    * A subclass returning false keeps the spinner from starting on show; hiding still stops and
    * resets it.
    */
   public boolean isRefreshOnShow() {
      return true;
   }

   private void createSpinner() {
      spinner = new BusyPanel();
      spinner.getIndicator().setText(text);
   }

   private void layoutComponents() {
      // "align 50% 50%" centres the single cell holding the spinner.
      setLayout(new MigLayout("align 50% 50%", "[]", "[]"));
      add(spinner);
   }

   private void addListeners() {
      addComponentListener(new ComponentAdapter() {
         @Override
         public void componentShown(ComponentEvent e) {
            if (isRefreshOnShow())
               spinner.getIndicator().setRunning(true);
         }

         @Override
         public void componentHidden(ComponentEvent e) {
            spinner.getIndicator().setRunning(false);
            spinner.getIndicator().setProgress(0);
         }
      });
   }
}
