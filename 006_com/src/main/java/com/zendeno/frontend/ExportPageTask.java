/*
 * Callable that asks the view found for the request to load section state from the request's
 * options and name, returning Boolean true on success and printing "Export failed." to standard
 * error before returning false otherwise.
 */
package com.zendeno.frontend;

import java.util.concurrent.Callable;

class ExportPageTask implements Callable {
  final ExportRequest request;
  final FrontendExportApplication application;

  ExportPageTask(FrontendExportApplication application, ExportRequest request) {
    this.application = application;
    this.request = request;
  }

  public Boolean doExport() throws Exception {
    boolean returnVal;
    if(!application.findView(request).loadSectionState(request.getOptions(), request.getName())){
      System.err.println("Export failed.");
      returnVal = false;
    }else{
      returnVal = true;
    }
    return returnVal;
  }

  @Override
  public Object call() throws Exception {
    return doExport();
  }
}
