package com.zendeno.core.messages;

import com.zendeno.core.heap2.FrameLocation;

import java.util.List;

/**
 * A request for a call tree view: how frames are grouped, the view mode, and the frame path the
 * view starts at (null or empty: the root).
 */
public interface TreeRequest<T extends TreeRequest<T>> {

   GroupingMode groupingMode();

   ViewMode viewMode();

   List<FrameLocation> framePath();
}
