/*
 * Filter panel base for leak views that adds a consolidated-event count. A hidden label shows the
 * count once it is positive, with an info tip on consolidation and a link to the probe events page
 * of the session settings. The caption and link are bound to the count label through
 * bindEnabledAndVisible. All view lookups go through the parent leak view.
 */
package com.zendeno.frontend.connectionleaks;

import com.welneria.framework.gui.GuiUtils;
import com.welneria.framework.gui.HyperlinkButton;
import com.welneria.framework.gui.InfoTips;
import com.zendeno.agent.probe.event.ProbeEvent;
import com.zendeno.frontend.FrontendMessages;
import com.zendeno.frontend.MainWindow;
import com.zendeno.frontend.actions.SessionSettingsAction;
import com.zendeno.frontend.config.pages.ProbeEventsPage;
import com.zendeno.frontend.probe.ui.ProbeDescriptor;
import com.zendeno.frontend.display.base.DockableView;
import com.zendeno.frontend.windows.display.table.TableView;
import com.zendeno.frontend.windows.display.table.ValueKind;

import java.awt.Component;

import javax.swing.JComponent;
import javax.swing.JLabel;

public abstract class ConsolidationPanel extends ValueKind<FilterOption, ProbeEvent>
{
   private JLabel consolidatedCountLabel;


   public ConsolidationPanel(AbstractLeakView<?, ?> p_probeContainer)
   {
      super(p_probeContainer);
   }


   /**
    * Needs createComponents to have created the label. Zero or less hides the label and leaves the
    * old text; a positive count shows its decimal value, so 12 shows "12".
    */
   public void setConsolidatedCount(long consolidatedCount)
   {
      consolidatedCountLabel.setVisible(consolidatedCount > 0);
      if (consolidatedCount > 0)
         consolidatedCountLabel.setText(String.valueOf(consolidatedCount));
   }


   @SuppressWarnings("unchecked")
   protected AbstractLeakView<?, ?> getParentView()
   {
      return (AbstractLeakView<?, ?>) super.getTableView();
   }


   @Override
   protected void createComponents()
   {
      super.createComponents();
      consolidatedCountLabel = GuiUtils.styleTextField(new JLabel(""));
      // Stays hidden until a positive count arrives.
      consolidatedCountLabel.setVisible(false);
   }


   @Override
   protected void layoutComponents()
   {
      super.layoutComponents();

      // The constraints start a new row and split it, so the caption and the components added
      // after it share that row across all columns.
      add(GuiUtils.bindEnabledAndVisible((Component) new JLabel(FrontendMessages.getMessage("consolidated.event.count.label")), (JComponent) consolidatedCountLabel),
         "newline,split,spanx");
      InfoTips.install(consolidatedCountLabel, this,
         FrontendMessages.buildHtml("probe.events.filter.consolidation", "Probe events can be generated" +
            " at a high rate. To avoid excessive memory consumption, probe events are consolidated and" +
            " <b>only the most recent events are retained</b>. In addition, open and close events of " +
            "control objects are retained preferentially, regardless of their age.<p>To change the cap " +
            "on the retained probe event count in the session settings, click on the link to right and " +
            "adjust the \"{0}\" option.</p>").format(ProbeEventsPage.MAX_EVENTS_LABEL));
      add(GuiUtils.bindEnabledAndVisible((Component) new HyperlinkButton(
         FrontendMessages.getMessage("change.cap.label"), e -> showCapSettings()), (JComponent) consolidatedCountLabel));
   }


   /**
    * Preselects ProbeEventsPage so that the settings open on the page holding the event cap.
    */
   private void showCapSettings()
   {
      SessionSettingsAction action = ((MainWindow) getParentView().getWindow()).getSessionSettingsAction();
      action.setSettingsType(ProbeEventsPage.class);
      action.perform();
   }


   protected ProbeDescriptor getSettings()
   {
      return (getParentView().getProbeContext().getDescriptor());
   }


   @Override
   protected TableView getTableView()
   {
      return getParentView();
   }


   @Override
   protected DockableView getDockableView()
   {
      return getParentView();
   }
}
