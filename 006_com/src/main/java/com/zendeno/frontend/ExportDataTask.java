/*
 * Callable that validates the request's options against the target's format through the view
 * result found for the request. call() yields Boolean true if validateSettings accepts them;
 * otherwise it prints "Export failed." to standard error and yields false, while exceptions pass
 * to the caller of call().
 */
package com.zendeno.frontend;

import com.zendeno.frontend.export.ExportTarget;

import java.util.concurrent.Callable;

class ExportDataTask implements Callable {
  final ExportRequest request;
  final ExportTarget data;
  final FrontendExportApplication application;

  ExportDataTask(FrontendExportApplication application, ExportRequest request, ExportTarget data) {
    this.application = application;
    this.request = request;
    this.data = data;
  }

  public Boolean doExport() throws Exception {
    boolean returnVal;
    if(!application.findViewResult(request, false).validateSettings(request.getOptions(), data.getFormat())){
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
