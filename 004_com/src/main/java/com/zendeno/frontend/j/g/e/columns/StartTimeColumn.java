/*
 * Column whose cell value is the whole event, drawn as its start time or, for annotation events,
 * as the annotating probe's name and event type. The renderer wraps a TimeRenderer, copying its
 * text, style ranges, icon and alignment for ordinary events and forwarding search patterns and
 * exports to it. Exports write the start time, so exported data holds a number rather than the
 * event object.
 */
package com.zendeno.frontend.j.g.e.columns;

import com.welneria.framework.gui.table.SearchPattern;
import com.welneria.framework.gui.table.StyledCellRenderer;
import com.jidesoft.swing.StyledLabelBuilder;
import com.zendeno.agent.probe.events.AnnotationEvent;
import com.zendeno.agent.probe.event.ProbeEvent;
import com.zendeno.frontend.FrontendMessages;
import com.zendeno.frontend.FrontendUtil;
import com.zendeno.frontend.MainWindow;
import com.zendeno.frontend.display.base.renderers.TimeRenderer;
import com.zendeno.frontend.display.probes.ProbeSet;
import com.zendeno.frontend.display.probes.events.CombinedEventsContext;
import com.zendeno.frontend.gui.table.TimeDisplay;
import com.zendeno.frontend.gui.table.columns.ContentElement;
import com.zendeno.frontend.gui.table.columns.ExportableRenderer;
import com.zendeno.frontend.gui.table.columns.SortOrder;
import com.zendeno.frontend.gui.table.columns.TableContext;

import java.util.List;

import javax.swing.Icon;
import javax.swing.JTable;

public class StartTimeColumn extends EventColumn {
   private static final Icon ANNOTATION_ICON = FrontendUtil.loadImage("annotation_16.png");
   private MainWindow frontend;
   private ProbeSet session;

   public StartTimeColumn(MainWindow frontend, ProbeSet session) {
      // Uses the localized start-time title; the other constructor lets callers supply their own
      // title.
      this(FrontendMessages.getMessage("start.time.column"), frontend, session);
   }

   public StartTimeColumn(String name, MainWindow frontend, ProbeSet session) {
      super(name);
      this.frontend = frontend;
      this.session = session;
      this.initColumn();
   }

   @Override
   public ProbeEvent getValue(ProbeEvent event) {
      // The event itself is the value, so the renderer can check for annotation events and read
      // the start time.
      return event;
   }

   @Override
   protected StyledCellRenderer createRenderer() {
      return new StartTimeRenderer();
   }

   @Override
   protected boolean isOptional() {
      return false;
   }

   @Override
   public int getPreferredWidth() {
      return 180;
   }

   @Override
   protected ContentElement getContentType() {
      return ContentElement.CUSTOM;
   }

   @Override
   public SortOrder getDefaultSortOrder() {
      return SortOrder.ASCENDING;
   }

   @Override
   protected int getPriority() {
      return 2;
   }

   @Override
   public String getKey(TableContext element) {
      return element instanceof CombinedEventsContext ? "probeType" : "startTime";
   }

   public class StartTimeRenderer extends StyledCellRenderer implements ExportableRenderer {
      private TimeRenderer tableRenderer;

      public StartTimeRenderer() {
         // Built once per renderer, with millisecond resolution, and reused for every cell.
         this.tableRenderer = new TimeRenderer(StartTimeColumn.this.frontend, true, false, true, TimeDisplay.Resolution.MILLISECONDS);
      }

      @Override
      public void setSearchPattern(SearchPattern pattern) {
         super.setSearchPattern(pattern);
         // The wrapped renderer needs the pattern too, because its styled text is copied into this
         // label for ordinary events.
         this.tableRenderer.setSearchPattern(pattern);
      }

      @Override
      public void exportText(List<String> columnContext, String value) {
         this.tableRenderer.exportText(columnContext, value);
      }

      @Override
      public void exportValue(List<String> columnContext, Object value) {
         // Export replaces the event with its start time boxed as a Long, so the value passed must
         // be a ProbeEvent.
         this.tableRenderer.exportValue(columnContext, Long.valueOf(((ProbeEvent)value).getStartTime()));
      }

      @Override
      protected void customizeStyledLabel(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column) {
         // Alignment is reset on every call; ordinary events then take the wrapped renderer's
         // alignment.
         this.setHorizontalAlignment(2);
         if (value instanceof AnnotationEvent) {
            AnnotationEvent annotation = (AnnotationEvent)value;
            int probeId = annotation.getProbeId();
            // Finds the probe by id in the session owner's probe registry and then its probe set;
            // when there is none, the fallback text is shown.
            ProbeSet probeSetWithSameProbe = StartTimeColumn.this.session.getOwner().getModel().getProbeRegistry().getProbe(probeId).findProbeSet();
            String annotationMessage;
            if (probeSetWithSameProbe != null) {
               // The annotation type is offset by 10 to name the event type, and the bracketed
               // part is given a foreground color through StyledLabelBuilder markup.
               annotationMessage = probeSetWithSameProbe.getName() + " {[" + probeSetWithSameProbe.getProbeMetaData().getEventTypeName(10 + annotation.getType()) + "]:f:(128,128,128)}";
            } else {
               annotationMessage = "<unknown probe>";
            }

            this.setIcon(StartTimeColumn.ANNOTATION_ICON);
            StyledLabelBuilder.setStyledText(this, annotationMessage);
         } else if (value instanceof ProbeEvent) {
            ProbeEvent event = (ProbeEvent)value;
            // The wrapped TimeRenderer formats the start time, and its text, style ranges and icon
            // are then copied onto this label.
            this.tableRenderer.getTableCellRendererComponent(table, event.getStartTime(), isSelected, hasFocus, row, column);
            this.setText(this.tableRenderer.getText());
            this.setStyleRanges(this.tableRenderer.getStyleRanges());
            this.setIcon(this.tableRenderer.getIcon());
            this.setHorizontalAlignment(this.tableRenderer.getHorizontalAlignment());
         }

      }
   }
}
