/*
 * Class-objects section for packages, written to XML as "packages" with one "package" child each.
 * One package gives "Package" or "java.lang.Class objects of package"; several give "Multiple
 * packages" or "Multiple java.lang.Class objects of packages", depending on the class-objects
 * flag.
 */
package com.zendeno.frontend.i.c.details;

import com.zendeno.core.model.HeapItemSummary;
import com.zendeno.frontend.views.heapwalker.HeapWalkerView;

public class PackagesSection extends ClassObjectsSection
{
  public PackagesSection(HeapItemSummary[] heapItemSummary, boolean classObjects, HeapWalkerView heapWalkerView)
  {
    super(heapItemSummary, classObjects, heapWalkerView);
  }

  @Override
  protected String getPluralTitle()
  {
    return "Multiple " + (isClassObjects() ? "java.lang.Class objects of packages" : "packages");
  }

  @Override
  protected String getSingularTitle()
  {
    return isClassObjects() ? "java.lang.Class objects of package" : "Package";
  }

  @Override
  public String getXmlName()
  {
    return "packages";
  }

  @Override
  protected String getItemElementName()
  {
    return "package";
  }
}
