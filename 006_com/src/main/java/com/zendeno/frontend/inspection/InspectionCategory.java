/*
 * Lists the five inspection categories in tree order, each carrying the display label that
 * toString returns.
 */
package com.zendeno.frontend.inspection;

public enum InspectionCategory
{
  CUSTOM("Custom inspections"),  DUPLICATE("Duplicate objects"),  COLLECTIONS("Collections & Arrays"),  REFERENCE("Reference & field analysis"),  CLASSES("Classes & Class loaders");
  
  private String label;
  
  private InspectionCategory(String label)
  {
    this.label = label;
  }
  
  @Override
  public String toString()
  {
    return label;
  }
}
