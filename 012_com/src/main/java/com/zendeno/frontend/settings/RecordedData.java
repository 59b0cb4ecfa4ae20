/*
 * Persisted call tracer settings: a percentage threshold, a flag for filtered recording, the base
 * used to display times, and two flags for how methods are labelled. save nests all five under a
 * single child of the given element. load reads them back from that child and returns early, with
 * the fields untouched, when the child is absent. Every read passes the current field value as its
 * default argument, so the values held beforehand, including the initializer defaults, are what
 * each helper gets as its fallback.
 */
package com.zendeno.frontend.settings;

import com.zendeno.model.ConfigNode;

import com.zendeno.frontend.chart.options.RelativeBase;

import org.jdom.Element;

public final class RecordedData extends ConfigNode {
  /**
   * This refers to a static constant declared at the end of the class. Static fields are set when
   * the class initializes, before any instance initializer runs, so the constant already has its
   * value here.
   */
  private int percentageThreshold = defaultPercentageThreshold;
  private boolean recordFiltered = true;
  private RelativeBase timeDisplay = RelativeBase.RELATIVE_TO_FIRST_TRACE;
  private boolean showSignature = true;
  private boolean showClassNamesForMethods = false;

  public int getPercentageThreshold() {
    return percentageThreshold;
  }

  /**
   * The value is stored as given, with no range check.
   */
  public void setPercentageThreshold(int percentageThreshold) {
    this.percentageThreshold = percentageThreshold;
  }

  public void setRecordFiltered(boolean recordFiltered) {
    this.recordFiltered = recordFiltered;
  }

  public boolean isShowSignature() {
    return showSignature;
  }

  public void setShowSignature(boolean showSignature) {
    this.showSignature = showSignature;
  }

  public RelativeBase getTimeDisplay() {
    return timeDisplay;
  }

  public void setTimeDisplay(RelativeBase timeDisplay) {
    this.timeDisplay = timeDisplay;
  }

  public boolean isRecordFiltered() {
    return recordFiltered;
  }

  //----- Save and load routines

  private static final String callTracerKey = "callTracer",
                              percentageThresholdKey = "percentageThreshold",
                              recordFilteredKey = "recordFiltered",
                              timeDisplayKey = "timeDisplay",
                              showSignatureKey = "showSignature",
                              showClassNamesForMethodsKey = "showClassNamesForMethods";

  public void save(Element parent) {
    Element callTracerE = new Element(callTracerKey);
    writeInt(callTracerE, percentageThresholdKey, percentageThreshold);
    writeBoolean(callTracerE, recordFilteredKey, recordFiltered);
    writeEnum(callTracerE, timeDisplayKey, timeDisplay);
    writeBoolean(callTracerE, showSignatureKey, showSignature);
    writeBoolean(callTracerE, showClassNamesForMethodsKey, showClassNamesForMethods);
    parent.addContent(callTracerE);
  }

  public void load(Element parent) {
    Element callTracerE = parent.getChild(callTracerKey);
    // Returning before any read keeps all five fields at their previous values together.
    if (callTracerE == null)
      return;
    percentageThreshold = readInt(callTracerE, percentageThresholdKey, percentageThreshold);
    recordFiltered = readBoolean(callTracerE, recordFilteredKey, recordFiltered);
    timeDisplay = readEnum(callTracerE, timeDisplayKey, timeDisplay);
    showSignature = readBoolean(callTracerE, showSignatureKey, showSignature);
    showClassNamesForMethods = readBoolean(callTracerE, showClassNamesForMethodsKey, showClassNamesForMethods);
  }

  public boolean isShowClassNamesForMethods() {
    return showClassNamesForMethods;
  }

  public void setShowClassNamesForMethods(boolean showClassNamesForMethods) {
    this.showClassNamesForMethods = showClassNamesForMethods;
  }

  private static final int defaultPercentageThreshold = 100000;
}
