/*
 * Keeps a per-name flag for whether the duration histogram and the throughput histogram use a
 * logarithmic scale, and stores both as XML under the base class's element. Each flag kind has its
 * own insertion-ordered map, and a name with no entry reads as true. unwrapRoot writes the base
 * settings first and then one element per map, holding only the names whose flag differs from the
 * default. readSettings2 reads the base first and then replaces each map from its element, so
 * names left out on write read back as true.
 */
package com.zendeno.view.settings;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.annotation.OverridingMethodsMustInvokeSuper;

import org.jdom2.Element;

public class EventHistogramSettings extends ViewSettingsBase {

  private static final String eventHistogramKey = "eventHistogram";
  private static final String probeKey = "probe";

  private static final String durationLogarithmicKey = "durationLogarithmicValues";
  private static final String throughputLogarithmicKey = "throughputLogarithmicValues";
  private static final String nameKey = "name";
  private static final String valueKey = "value";

  /**
   * Its shape lets an unbound method reference such as
   * EventHistogramSettings::setDurationLogarithmic or ::setThroughputLogarithmic stand in for it,
   * so a caller can choose which map to change.
   */
  @FunctionalInterface
  public interface LogarithmicSetter {
    void set(EventHistogramSettings settings, boolean logarithmic, String name);
  }

  /**
   * Matches isDurationLogarithmic and isThroughputLogarithmic as unbound method references.
   */
  @FunctionalInterface
  public interface LogarithmicGetter {
    boolean get(EventHistogramSettings settings, String name);
  }

  private static final boolean defaultDurationLogarithmic = true;
  private static final boolean defaultThroughputLogarithmic = true;

  /**
   * Maps a name to its chosen flag; LinkedHashMap keeps the order in which names were first set,
   * which is also the order probes are written.
   */
  private Map<String, Boolean> durationValues = new LinkedHashMap<>();
  private Map<String, Boolean> throughputValues = new LinkedHashMap<>();

  public EventHistogramSettings() {
    super(eventHistogramKey);
  }

  public boolean isDurationLogarithmic(String name) {
    return durationValues.getOrDefault(name, defaultDurationLogarithmic);
  }

  public void setDurationLogarithmic(boolean durationLogarithmic, String name) {
    durationValues.put(name, durationLogarithmic);
  }

  public boolean isThroughputLogarithmic(String name) {
    return throughputValues.getOrDefault(name, defaultThroughputLogarithmic);
  }

  public void setThroughputLogarithmic(boolean throughputLogarithmic, String name) {
    throughputValues.put(name, throughputLogarithmic);
  }

  @Override
  @OverridingMethodsMustInvokeSuper
  public void unwrapRoot(Element root) {
    super.unwrapRoot(root);
    writeProbes(root, durationLogarithmicKey, durationValues, defaultDurationLogarithmic);
    writeProbes(root, throughputLogarithmicKey, throughputValues, defaultThroughputLogarithmic);
  }

  private void writeProbes(Element root, String key, Map<String, Boolean> values, boolean defaultValue) {
    Element durationLogarithmicElement = new Element(key);

    for (Map.Entry<String, Boolean> entry : values.entrySet()) {
      // Only values that differ from the default are written; with both defaults true, {"a"=true,
      // "b"=false} yields a single probe for "b".
      if (entry.getValue() != defaultValue) {
        Element probeElement = new Element(probeKey);
        writeAttribute(probeElement, nameKey, entry.getKey());
        writeBoolean(probeElement, valueKey, entry.getValue());
        durationLogarithmicElement.addContent(probeElement);
      }
    }

    writeSettings(durationLogarithmicElement, root);
  }

  @Override
  @OverridingMethodsMustInvokeSuper
  public void readSettings2(Element root) {
    super.readSettings2(root);
    readProbes(root, durationLogarithmicKey, durationValues, defaultDurationLogarithmic);
    readProbes(root, throughputLogarithmicKey, throughputValues, defaultThroughputLogarithmic);
  }
  
  private void readProbes(Element root, String key, Map<String, Boolean> values, boolean defaultValue) {
    // Clearing first makes the read replace the map rather than merge into it, so a name absent
    // from the XML falls back to the default.
    values.clear();

    Element durationLogarithmicElement = root.getChild(key);
    if (durationLogarithmicElement != null) {
      List<Element> probeElements = durationLogarithmicElement.getChildren(probeKey);
      for (Element probeElement : probeElements) {
        values.put(probeElement.getAttributeValue(nameKey), readBoolean(probeElement, valueKey, defaultValue));
      }
    }
  }

}
