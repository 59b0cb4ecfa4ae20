/*
 * Hosts a single event tree view together with a summary panel, an event panel and a summary
 * label. createContent builds the tree view when the requested view type matches this panel.
 * selectView makes a selection through createView, registers it with the EventsView and activates
 * the event panel. clearSelection drops the selection, deactivates the event panel and clears the
 * tree's marked node. The active flag is set when the panel is hidden and cleared once it is shown
 * again; needsReload reports it.
 */
package com.zendeno.frontend.eventtree;

import com.jidesoft.swing.StyledLabel;
import com.jidesoft.swing.StyledLabelBuilder;
import com.zendeno.frontend.settings.heapwalker.ValueMode;
import com.zendeno.frontend.settings.heapwalker.ViewSelection;
import com.zendeno.frontend.views.common.support.FilteredView;
import com.zendeno.frontend.views.jfr.eventtree.selection.EventPanel;
import com.zendeno.frontend.views.jfr.eventtree.selection.EventSelection;
import com.zendeno.frontend.views.jfr.eventtree.selection.SummaryPanel;
import com.zendeno.frontend.events.table.EventsView;
import com.zendeno.frontend.probes2.ProbeMessages;

import javax.swing.JPanel;

public abstract class EventAnalysisPanel extends EventViewPanel {
   private SummaryPanel summaryPanel;
   private EventPanel eventPanel;
   private EventSelection selectedView;
   private StyledLabel summaryLabel;
   /**
    * True from viewHidden until the next viewShown, which makes needsReload ask for a reload in
    * between.
    */
   private boolean active;

   public EventAnalysisPanel(EventsView host) {
      super(host);
   }

   public SummaryPanel getSummaryPanel() {
      return summaryPanel;
   }

   public EventSelection getSelectedView() {
      return selectedView;
   }

   protected abstract EventTreeView createTreeView(ValueMode mode);

   protected abstract EventSelection createView();

   @Override
   protected EventTreeView createContent(EventViewKey actionType) {
      // A key for another view type throws IllegalArgumentException carrying that type's name.
      if (actionType.viewType == this.getViewType()) {
         return this.createTreeView(actionType.mode);
      }
      throw new IllegalArgumentException(actionType.viewType.name());
   }

   protected EventTreeView getTreeView() {
      return (EventTreeView) super.getActiveView();
   }

   @Override
   public void viewShown() {
      super.viewShown();
      // Sets the active kind to HOTSPOTS and refreshes before active is reset, so needsReload
      // still reads true during this refresh.
      this.getEventsView().getViewSettings().setActiveKind(ViewSelection.Kind.HOTSPOTS);
      this.refresh();
      this.active = false;
   }

   @Override
   protected boolean showsOptions() {
      return false;
   }

   @Override
   protected void createComponents() {
      super.createComponents();
      this.summaryPanel = new SummaryPanel(this);
      this.eventPanel = new EventPanel(this);
      this.summaryLabel = new StyledLabel();
   }

   @Override
   protected void addComponents(JPanel panel) {
      super.addComponents(panel);
      panel.add(this.summaryPanel.getComponent());
      panel.add(this.eventPanel.getComponent());
      panel.add(this.summaryLabel, "gapleft para:push");
   }

   @Override
   protected boolean needsReload() {
      return this.active;
   }

   public void selectView() {
      // Replaces any earlier selection without removing it from the EventsView.
      this.selectedView = this.createView();
      this.getEventsView().addSelection(this.selectedView);
      this.eventPanel.setActive(true);
   }

   @Override
   public void viewHidden() {
      super.viewHidden();
      this.active = true;
      // Clearing runs only when a selection exists, and it also clears the tree view's marked
      // node.
      if (this.selectedView != null) {
         this.clearSelection();
      }

   }

   /**
    * Removes the selection from the EventsView but leaves selectedView set.
    */
   public void deselectView() {
      if (this.selectedView != null) {
         this.getEventsView().removeSelection(this.selectedView);
      }

   }

   public void clearSelection() {
      this.selectedView = null;
      this.eventPanel.setActive(false);
      this.getTreeView().clearSelectedNode();
   }

   public void showCalculatedFrom(long events) {
      // The event count is boxed and placed in the localized message.
      StyledLabelBuilder.setStyledText(this.summaryLabel, ProbeMessages.getString("calculated.from.all.0.events.label", Long.valueOf(events)));
   }

   @Override
   protected FilteredView getActiveView() {
      // The active view is the tree view, cast from the base class's active view.
      return this.getTreeView();
   }
}
