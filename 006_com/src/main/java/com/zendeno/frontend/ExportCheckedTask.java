/*
 * Wraps a checked export as a Callable: it finds the view result for the request and has it write
 * the data to the export target. call() returns Boolean true when writeOutput gives a non-null
 * value, otherwise prints "Export failed." to standard error and returns false.
 */
package com.zendeno.frontend;

import com.zendeno.frontend.export.ExportTarget;

import java.util.concurrent.Callable;

class ExportCheckedTask implements Callable {
  final ExportRequest request;
  final ExportTarget data;
  final FrontendExportApplication application;

  ExportCheckedTask(FrontendExportApplication application, ExportRequest request, ExportTarget data) {
    this.application = application;
    this.request = request;
    this.data = data;
  }

  public Boolean doExportChecked() throws Exception {
    boolean returnVal;
    if(application.findViewResult(request, false).writeOutput(data) == null){
      System.err.println("Export failed.");
      returnVal = false;
    }else{
      returnVal = true;
    }
    return returnVal;
  }

  @Override
  public Object call() throws Exception {
    return doExportChecked();
  }
}
