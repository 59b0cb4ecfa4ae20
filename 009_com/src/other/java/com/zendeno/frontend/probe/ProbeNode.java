/*
 * A node for one ProbeType that answers nearly every question by delegating to that ProbeType, and
 * adds behaviour for a few types: persistence icons, a class-loader view, JDBC special events, GC
 * event, chart, group, timeline and telemetry handling, and an HTTP client timing section. Probe
 * settings are optional: where none exist, flags come from the base class, flag changes are
 * dropped, and only built-in probes count as active. The side view is created lazily on the first
 * getView call and then cached.
 */
package com.zendeno.frontend.probe;

import com.welneria.framework.gui.PanelSection;
import com.zendeno.agent.probe.ProbeDescriptor;
import com.zendeno.core.source.AgentType;
import com.zendeno.frontend.probes.HttpClientTimingSection;
import com.zendeno.frontend.toplevel.common.EntityLabels;
import com.zendeno.frontend.views.probe.classloader.ClassLoaderProbeView;
import com.zendeno.frontend.views.probe.gc.nodes.GcActivityNode;
import com.zendeno.frontend.views.probe.gc.nodes.GcEventsNode;
import com.zendeno.frontend.views.probe.gc.nodes.GcPausesNode;
import com.zendeno.frontend.views.probe.gc.nodes.GcSummaryNode;
import com.zendeno.frontend.gctelemetry.GcProbes;
import com.zendeno.frontend.gctelemetry.ProbeTimeLineView;
import com.zendeno.frontend.views.probe.nodes.ProbeViewNode;
import com.zendeno.frontend.views.probe.nodes.SpecialEventsNode;
import com.zendeno.model.ProbeType;
import com.zendeno.model.ProfileData;
import com.zendeno.model.settings.ProbeSettings;

import java.util.Collection;
import java.util.List;
import java.util.Set;

import javax.swing.Icon;

public class ProbeNode extends DetailRequest {
   /**
    * The wrapped probe type; fixed at construction and used as the key of every switch below.
    */
   private ProbeType probe;
   /**
    * Built lazily by getView; stays null for probes that have no section.
    */
   private PanelSection view;

   public ProbeNode(ProbeType probe, ProfileData data) {
      super(null, data);
      this.probe = probe;
   }

   public ProbeType getProbe() {
      return this.probe;
   }

   @Override
   public Icon getIcon() {
      return ProbeIcons.getIcon(this.probe);
   }

   @Override
   public Icon getLargeIcon() {
      return ProbeIcons.getLargeIcon(this.probe);
   }

   @Override
   protected boolean isAvailable() {
      return this.probe.isAvailable();
   }

   @Override
   public String getName() {
      return this.probe.toString();
   }

   @Override
   public String getDescription() {
      return this.probe.getDescription();
   }

   @Override
   public String getTooltip() {
      return this.probe.getTooltip();
   }

   @Override
   public boolean[] getFlags() {
      // Flags from the settings take precedence; without settings the base class flags are
      // returned.
      ProbeSettings settings = this.getSettings();
      if (settings != null) {
         return settings.getFlags();
      } else {
         return super.getFlags();
      }
   }

   public void setFlag(boolean b, int selectionFlag) {
      // Does nothing when there are no settings, so the flag change is silently lost.
      ProbeSettings settings = this.getSettings();
      if (settings != null) {
         settings.setFlag(b, selectionFlag);
      }

   }

   @Override
   public boolean isActive() {
      // Built-in probes count as active whatever their settings; any other probe needs settings
      // that say so, and is inactive without them.
      if (this.probe.isBuiltIn()) {
         return true;
      } else if (this.getSettings() != null) {
         return this.getSettings().isActive();
      } else {
         return false;
      }
   }

   @Override
   public int getPosition() {
      return this.probe.getPosition();
   }

   @Override
   public String getLabel() {
      return this.probe.getLabel();
   }

   @Override
   public String getSubtitle() {
      return this.probe.getSubtitle();
   }

   @Override
   public boolean isTracked() {
      return this.probe.isTracked();
   }

   @Override
   public boolean isSelectable() {
      return this.probe.isSelectable();
   }

   @Override
   public boolean isDefault() {
      return this.probe.isDefault();
   }

   @Override
   public String getKey() {
      return this.probe.getKey();
   }

   @Override
   public String getTypeName() {
      return this.probe.getTypeName();
   }

   @Override
   public String getHelpText() {
      return this.probe.getHelpText();
   }

   @Override
   public boolean isSupported(int jvmVersion) {
      return this.probe.isSupported(jvmVersion);
   }

   @Override
   public ProbeType.Setting getSetting(AgentType agentType) {
      return this.probe.getSetting(agentType);
   }

   @Override
   public String formatSetting(boolean b, AgentType agentType) {
      return this.probe.formatSetting(b, agentType);
   }

   @Override
   public Icon getNamedIcon(String imageName) {
      return EntityLabels.getPersistenceIcon(imageName, this.probe, this.getAgentConfig());
   }

   @Override
   public String getPersistenceDescription(boolean b) {
      return EntityLabels.getPersistenceDescription(this.probe, b);
   }

   @Override
   public String formatPayloadLabel(String s) {
      return EntityLabels.formatPayloadLabel(s, this.getAgentConfig());
   }

   @Override
   public String stripPayloadPrefix(String s) {
      return EntityLabels.stripPayloadPrefix(s, this.getAgentConfig());
   }

   @Override
   public Icon getIcon(int flagCount) {
      // For PERSISTENCE the flag count picks an icon through PersistenceIcons, e.g. 4 gives the
      // get icon and 10 gives null; every other probe uses the base class icon.
      return this.probe == ProbeType.PERSISTENCE ? PersistenceIcons.iconFor(flagCount) : super.getIcon(flagCount);
   }

   @Override
   public ProbeView createProbeView(ProbePanel panel) {
      // Only the class loader probe gets its own view type; the rest use the base view.
      return this.probe == ProbeType.CLASS_LOADER ? new ClassLoaderProbeView(panel) : super.createProbeView(panel);
   }

   @Override
   public String toString() {
      return this.probe.toString();
   }

   @Override
   protected void addEventNodes(List<ProbeViewNode> nodes) {
      // Base nodes come first. JDBC adds a special events node only when the agent config lists
      // special event metadata, GC adds a GC events node, and every other probe adds nothing.
      super.addEventNodes(nodes);
      switch (this.probe) {
         case JDBC:
            if (!this.getAgentConfig().getSpecialEventMetaData().isEmpty()) {
               nodes.add(new SpecialEventsNode(this));
            }
            break;
         case GC:
            nodes.add(new GcEventsNode(this));
      }

   }

   @Override
   protected void addChartNodes(List<ProbeViewNode> nodes) {
      super.addChartNodes(nodes);
      // GC adds activity, pauses and summary chart nodes in that order after the base nodes; the
      // fall-through into the empty default has no effect.
      switch (this.probe) {
         case GC:
            nodes.add(new GcActivityNode(this));
            nodes.add(new GcPausesNode(this));
            nodes.add(new GcSummaryNode(this));
         default:
      }
   }

   @Override
   protected ProbeSettings createSettings() {
      // No settings object is created here; whenever getSettings yields null, the fallbacks in
      // getFlags, setFlag and isActive apply.
      return null;
   }

   @Override
   public PanelSection getView(DetailView frontend) {
      // Built with the frontend passed on the first call; later calls return that same view even
      // for another frontend. When createView returns null, the check and the creation repeat on
      // every call.
      if (this.view == null) {
         this.view = this.createView(frontend);
      }

      return this.view;
   }

   @Override
   public Collection<ProbePanel.ProbeGroup> getProbeGroups() {
      Collection probeGroups;
      switch (this.probe) {
         case GC:
            // GC exposes one group joining these three view ids; every other probe uses the base
            // class groups.
            probeGroups = Set.of(new ProbePanel.ProbeGroup(List.of("GarbageCollection", "telemetryView", "GcSummary")));
            break;
         default:
            probeGroups = super.getProbeGroups();
      }

      return probeGroups;
   }

   @Override
   public ProbeView createTimelineView(ProbePanel probePanel) {
      // GC uses a ProbeTimeLineView; other probes get the base timeline view.
      return this.probe == ProbeType.GC ? new ProbeTimeLineView(probePanel) : super.createTimelineView(probePanel);
   }

   @Override
   public ProbeDescriptor createAgentProbe() {
      // Only built-in probes may produce an agent descriptor; any other throws
      // IllegalStateException carrying the enum constant's name.
      if (!this.probe.isBuiltIn()) {
         throw new IllegalStateException(this.probe.name());
      } else {
         ProbeDescriptor agentProbe = new ProbeDescriptor("", this.probe.getTooltip(), this.probe.getPosition());
         // The descriptor is marked neither custom nor configurable, and only GC also gets
         // telemetry enabled on it.
         agentProbe.setCustom(false);
         agentProbe.setConfigurable(false);
         if (this.probe == ProbeType.GC) {
            GcProbes.enableTelemetry(agentProbe);
         }

         return agentProbe;
      }
   }

   private PanelSection createView(DetailView frontend) {
      HttpClientTimingSection panel;
      // Only HTTP_CLIENT gets a section, the timing section; every other probe gets null and so no
      // side view.
      switch (this.probe) {
         case HTTP_CLIENT:
            panel = new HttpClientTimingSection(frontend);
            break;
         default:
            panel = null;
      }
      return panel;
   }
}
