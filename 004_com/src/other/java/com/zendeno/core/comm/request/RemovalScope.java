/*
 * Three removal scopes, each pairing a localized display name, which toString returns, with the
 * AggregationLevel constant of the same name from the call tree request package.
 */
package com.zendeno.core.comm.request;

import com.zendeno.core.calltree.request.AggregationLevel;

import com.zendeno.core.CoreMessages;

public enum RemovalScope
{
  METHOD(CoreMessages.getString("removal.scope.method"), AggregationLevel.METHOD),
  CLASS(CoreMessages.getString("removal.scope.class"), AggregationLevel.CLASS),
  PACKAGE(CoreMessages.getString("removal.scope.package"), AggregationLevel.PACKAGE);
  
  private String displayName;
  private AggregationLevel aggregationLevel;
  
  private RemovalScope(String displayName, AggregationLevel aggregationLevel)
  {
    this.displayName = displayName;
    this.aggregationLevel = aggregationLevel;
  }
  
  public AggregationLevel getAggregationLevel()
  {
    return aggregationLevel;
  }
  
  @Override
  public String toString()
  {
    return displayName;
  }
}
