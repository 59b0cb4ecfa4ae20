package com.zendeno.frontend.d.b.charts;

import com.zendeno.core.model.Bookmark;

import java.io.File;
import java.io.PrintWriter;
import java.util.List;

/**
 * Row-indexed access to samples held as Bookmark objects, plus selection, tooltips and export to a
 * PrintWriter.
 */
public interface RowModel {
    
    void exportTo(PrintWriter pw, File bookmarkPath);

    String getTickLabel(int row);

    Bookmark getSample(int row, int column);

    List getSamples(int row, int sampleCount);

    void setSelected(int row);

    void addSample(Bookmark bookmark);

    void removeSample(Bookmark bookmark);

    boolean isSelectable(int time);

    void updateSample(Bookmark bookmark);

    String getTooltip(int sample);
}
