/*
 * Node view for call tree snapshots. It shows a fixed root label whatever the data, and a header
 * text that falls back to a built-in description when no message is found for the key.
 */
package com.zendeno.frontend.analysis.view;

import com.zendeno.core.analysis.AnalysisResult;
import com.zendeno.frontend.FrontendFrame;
import com.zendeno.frontend.toplevel.common.CommonViewsMessages;
import com.zendeno.frontend.calltree.node.ProfileModel;

public class SnapshotNodeView
  extends RemovedNodesBaseView<AnalysisResult>
{
  public SnapshotNodeView(FrontendFrame frame, ProfileModel model, CallTreeAnalysis<?,?> owner)
  {
    super(frame, model, owner);
  }
  
  @Override
  protected String getRootLabel(AnalysisResult data)
  {
    // The data argument is ignored, so every snapshot gets the same root label.
    return CommonViewsMessages.getString("call.tree.snapshot.taken");
  }
  
  @Override
  protected String getHeaderKey()
  {
    return CommonViewsMessages.getText("call.tree.snapshot.description", "This call tree is an immutable copy of the call tree view. With call tree snapshots you can analyze separate CPU recordings or analyze a call tree without dynamic updates from an ongoing recording.");
  }
}
