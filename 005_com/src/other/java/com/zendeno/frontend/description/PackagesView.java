/*
 * Description section for a list of packages, built on the class-object list section. It supplies
 * the kind key and the item name, and picks singular or plural labels depending on whether class
 * objects are included.
 */
package com.zendeno.frontend.description;

import com.zendeno.core.model.ClassData;
import com.zendeno.frontend.heap.selection.DescriptionContext;
import com.zendeno.frontend.heap.selection.HeapWalkerMessages;

public class PackagesView extends ClassObjectListSection {

  public PackagesView(ClassData[] items, boolean includeClassObjects, DescriptionContext context) {
    super(items, includeClassObjects, context);
  }

  @Override
  public String getKind() {
    return "packages";
  }

  @Override
  protected String getItemName() {
    return "package";
  }

  @Override
  protected String getPluralLabel() {
    // Both label methods switch to the class-object message keys when the section includes class
    // objects.
    return isIncludeClassObjects() ? HeapWalkerMessages.getString("multiple.package.class.objects.label") : HeapWalkerMessages.getString("multiple.packages.label");
  }

  @Override
  protected String getSingularLabel() {
    return isIncludeClassObjects() ? HeapWalkerMessages.getString("package.class.object.label") : HeapWalkerMessages.getString("package.label");
  }
}
