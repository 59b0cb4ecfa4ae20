/*
 * Base of a comparison type offered by the wizard. Wizard pages are created lazily, once. Export
 * columns, the features, are taken from a result panel built over empty data. runComparison fills
 * a ComparisonData with name, icon, title and subclass data, has ComparisonAnalysisTask build the
 * result panel, then runs analyze with that panel as listener. When the comparison itself is the
 * listener, as in startAnalysis, update and close do nothing and isOpen is always true. Progress
 * events are forwarded to the wizard's busy overlay.
 */
package com.zendeno.frontend.comparison2;

import com.welneria.framework.gui.SwingUtils;
import com.welneria.framework.platform.SystemUtil;
import com.welneria.framework.wizard.WizardPanel;
import com.zendeno.core.snapshot2.SnapshotLoader;
import com.zendeno.core.snapshot.SnapshotException;
import com.zendeno.core.comm.FileFormat;
import com.zendeno.core.comm.event.ProgressAvailableEvent;
import com.zendeno.core.comm.event.ProgressAvailableListener;
import com.zendeno.frontend.FrontendUtil;
import com.zendeno.frontend.comparison.ComparisonListener;
import com.zendeno.frontend.comparison.SnapshotComparisonFrame;
import com.zendeno.frontend.comparison.SnapshotFile;
import com.zendeno.frontend.export.ReportFormat;
import com.zendeno.frontend.f.comparison.ComparisonData;
import com.zendeno.frontend.f.comparison.ComparisonPanel;

import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Properties;

public abstract  class Comparison implements ProgressAvailableListener, ComparisonListener  {

  /**
   * Package-private so ComparisonStatusUpdate can reach the wizard's busy overlay.
   */
  ComparisonWizard wizard;
  private List pages;
  /**
   * Stays null until initialize runs, so getFeatures returns null before that.
   */
  private List  features;
  
  protected Comparison(ComparisonWizard wizard)  {
    this.wizard = wizard;
    
  }

  public abstract String getTitle();
  public abstract String getLabel();
  /**
   * An explanatory text describing this comparison
   */
  public abstract String getSummary();
  public abstract boolean canAnalyze();
  public abstract boolean acceptSnapshots(List snapshots);
  

  
  protected abstract void createPages(List list);
  protected abstract void analyze(ComparisonListener listener)  throws SnapshotException ;
  
  protected abstract  void fillData(ComparisonData data);
  protected abstract  ComparisonPanel createResult(ComparisonData data);
  
  public void initialize() {
    features = new LinkedList();
    ensurePages();
    addFeatures(features);
  }
  

  public ComparisonWizard getWizard() {
    return wizard;
  }
  
  protected void addFeatures(List list) {
    ComparisonData data = new ComparisonData();
    ComparisonPanel result = createResult(data);
    // The empty ComparisonData serves only to obtain a result panel whose view lists the column
    // names.
    list.addAll(result.getView().getColumns2());
  }

  public boolean checkProperties(Properties properties, ReportFormat format)  {
    return true;
  }
  
  public void refreshPages() {
    ensurePages();
    Iterator iterator = pages.iterator();
    while (iterator.hasNext()) {
      ComparisonWizardPage page = (ComparisonWizardPage) iterator.next();
      page.createTitleLabel();
    }
  }
  public List getFeatures() {
    return features;
  }
  
  public List getPages() {
    ensurePages();
    return pages;
  }

  private void ensurePages() {
    // createPages runs only on the first call, and later calls reuse the same list.
    if (pages == null)  {
      pages = new LinkedList();
      createPages(pages);
    }
  }

  @Override
  public void refresh() {
    SystemUtil.initialize();
  }


  @Override
  public void update(int index, SnapshotLoader snapshot) throws SnapshotException {}


  @Override
  public void close() throws SnapshotException {
  }

  @Override
  public boolean isOpen() {
    return true;
  }

  @Override
  public int count() {
    return 0;
  }
  
  public void startAnalysis() throws SnapshotException {
    // Uses this comparison as its own listener, so updates and closing have no effect.
    analyze(this);
  }

  
  public ComparisonPanel runComparison() throws SnapshotException {
 
    ComparisonData data = new ComparisonData();
    // Numbered by the comparison frame's counter.
    data.setName("Comparison " + getFrontend().nextId());
    data.setIcon(getWizard().getOptions().getIcon());
    data.setTitle(this.getTitle());
    fillData(data);

    // The panel built by ComparisonAnalysisTask through callOnEdt is then passed to analyze as the
    // listener, so analysis results go into it.
    ComparisonPanel c = (ComparisonPanel) SwingUtils.callOnEdt(new ComparisonAnalysisTask(this, data));
    analyze(c);
    return c;
  }

  public void selectPage(String name) {
    // Every page whose name matches is activated, not only the first.
    Iterator iterator = pages.iterator();
    while (iterator.hasNext()) {
      ComparisonWizardPage page = (ComparisonWizardPage) iterator.next();
      if (page.getName().equals(name)) {
        page.activate();
      }
    }
  }

  public void onStart() {
  }

  protected void showProgress(WizardPanel wizard, SnapshotFile snapshot, ComparisonListener listener) {
    // An open listener shows "Reading", otherwise "Analyzing", followed by the quoted file name.
    wizard.setTitle((listener.isOpen() ? "Reading" : "Analyzing") + " snapshot \"" +
        snapshot.getFile().getName() + "\" ...");
    wizard.setSubtitle("");
    wizard.setBusy(true);
  }

  protected SnapshotComparisonFrame getFrontend() {
    // Returns the comparison frame held by the wizard.
    return getWizard().hideBusyOverlay();
  }

  @Override
  public void onProgressAvailable(ProgressAvailableEvent event)  {
    // Each progress event is wrapped in a ComparisonStatusUpdate and handed to invokeSafely.
    FrontendUtil.invokeSafely(new ComparisonStatusUpdate(this, event));
  }
  
  protected void checkSnapshot(SnapshotFile file) 
  throws SnapshotException {
    // Subclasses return true from supportsOtherFormats to skip the check. Otherwise any detected
    // format other than ZENDENO throws.
    if (supportsOtherFormats()) {
      return;
    }
    FileFormat format = FileFormat.detect(file.getFile());
    if (format != FileFormat.ZENDENO) {
      throw new SnapshotException(
          "This comparison only supports ZendeNo snapshots.");
    }
  }
  
  protected boolean supportsOtherFormats() {
    return false;
  }
  
}
