/*
 * Root of the comparison windows' settings. It owns one settings node for each of six comparison
 * views and saves them together under a comparisonSettings element that contains a viewSettings
 * element. Each child node writes and reads its own data inside viewSettings, in a fixed order
 * shared by save and load. It also keeps a list of ConfigListener objects, and two fire methods
 * send every registered listener an event that carries this object and a module name.
 */
package com.zendeno.frontend.settings.comparison;

import com.zendeno.model.ConfigNode;
import com.zendeno.frontend.classpath.ConfigListener;
import com.zendeno.frontend.classpath.NamedEvent;
import com.zendeno.frontend.settings.AllocationCalltreeSettings;
import com.zendeno.frontend.settings.AllocationHotSpotsSettings;
import com.zendeno.frontend.settings.CpuCalltreeSettings;
import com.zendeno.frontend.settings.CpuHotSpotsSettings;
import com.zendeno.frontend.settings.ObjectsComparisonSettings;
import com.zendeno.frontend.settings.SnapshotSymbolSettings;

import java.util.LinkedList;

import org.jdom.Element;

/**
 * Settings for the comparison views.
 */
public class ComparisonSettings extends ConfigNode {
  private SnapshotSymbolSettings telemetrySettings;

  private ObjectsComparisonSettings memorySettings;

  private AllocationHotSpotsSettings cpuSettings;

  private CpuHotSpotsSettings heapSettings;

  private CpuCalltreeSettings threadSettings;

  private AllocationCalltreeSettings loadSettings;

  /**
   * All six child nodes are created here and never reassigned, so the getters, save and load
   * always see them. Only the telemetry node takes an element tag, which comes from this class's
   * constants.
   */
  public ComparisonSettings() {
    telemetrySettings = new SnapshotSymbolSettings(telemetryTag);
    memorySettings = new ObjectsComparisonSettings();
    cpuSettings = new AllocationHotSpotsSettings();
    heapSettings = new CpuHotSpotsSettings();
    threadSettings = new CpuCalltreeSettings();
    loadSettings = new AllocationCalltreeSettings();
  }


  //----- Instance variables and methods for notifications on config changes

  private LinkedList<ConfigListener> listeners = new LinkedList<ConfigListener>();

  public void addListener(ConfigListener listener) {
    listeners.addLast(listener);
  }

  public void removeListener(ConfigListener listener) {
    listeners.remove(listener);
  }

  /**
   * Creates one event and hands that same instance to every listener, in the order they were
   * added, through onConfigLoaded.
   */
  public void fireBeforeChange(String moduleName) {
    NamedEvent e = new NamedEvent(this, moduleName);
    for (ConfigListener listener : listeners) {
      listener.onConfigLoaded(e);
    }
  }

  /**
   * Works like fireBeforeChange, except that each listener receives onConfigSaved.
   */
  public void fireAfterChange(String moduleName) {
    NamedEvent e = new NamedEvent(this, moduleName);
    for (ConfigListener listener : listeners) {
      listener.onConfigSaved(e);
    }
  }


  //----- Getter methods

  public SnapshotSymbolSettings getTelemetrySettings() {
    return telemetrySettings;
  }

  public ObjectsComparisonSettings getMemorySettings() {
    return memorySettings;
  }

  public AllocationHotSpotsSettings getCpuSettings() {
    return cpuSettings;
  }

  public CpuHotSpotsSettings getHeapSettings() {
    return heapSettings;
  }

  public AllocationCalltreeSettings getLoadSettings() {
    return loadSettings;
  }

  public CpuCalltreeSettings getThreadSettings() {
    return threadSettings;
  }

  //----- Save and load routines

  private static final String comparisonSettingsTag = "comparisonSettings",
                              viewSettingsTag = "viewSettings",
                              telemetryTag = "telemetry";

  /**
   * Every call adds a new comparisonSettings element, so saving twice to the same root leaves two
   * copies.
   */
  public void save(Element root) {
    Element comparisonSettingsE = new Element(comparisonSettingsTag);
    Element viewSettingsE = new Element(viewSettingsTag);
    telemetrySettings.save(viewSettingsE);
    memorySettings.save(viewSettingsE);
    cpuSettings.save(viewSettingsE);
    heapSettings.save(viewSettingsE);
    threadSettings.save(viewSettingsE);
    loadSettings.save(viewSettingsE);
    comparisonSettingsE.addContent(viewSettingsE);
    root.addContent(comparisonSettingsE);
  }

  public void load(Element root) {
    Element comparisonSettingsE = root.getChild(comparisonSettingsTag);
    // With no comparisonSettings element, or no viewSettings element inside it, every child node
    // keeps its current values.
    if (comparisonSettingsE == null) {
      return;
    }
    Element viewSettingsE = comparisonSettingsE.getChild(viewSettingsTag);
    if (viewSettingsE != null) {
      telemetrySettings.load(viewSettingsE);
      memorySettings.load(viewSettingsE);
      cpuSettings.load(viewSettingsE);
      heapSettings.load(viewSettingsE);
      threadSettings.load(viewSettingsE);
      loadSettings.load(viewSettingsE);
    }
  }

}
