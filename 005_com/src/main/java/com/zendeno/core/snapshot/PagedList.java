/*
 * A page of data points exposed as SeriesData, with an offset and a page size. The exception
 * constructor gives an empty mutable page with both numbers zero.
 */
package com.zendeno.core.snapshot;

import com.zendeno.core.profile.DataPoint;
import com.zendeno.core.profile.SeriesData;

import java.util.ArrayList;
import java.util.List;

public class PagedList extends NoDataRecord implements SeriesData {

  private final List<DataPoint> entries;
  private final int offset;
  private final int pageSize;

  public PagedList(List<DataPoint> entries, int offset, int pageSize) {
    this.entries = entries;
    this.offset = offset;
    this.pageSize = pageSize;
  }

  public PagedList(Throwable t) {
    super(t);
    entries = new ArrayList<>();
    offset = 0;
    pageSize = 0;
  }

  @Override
  public List<DataPoint> getPoints() {
    return entries;
  }

  /**
   * Returns the offset given to the constructor, not the number of points in entries.
   */
  @Override
  public int size() {
    return offset;
  }

  public int getPageSize() {
    return pageSize;
  }
}
