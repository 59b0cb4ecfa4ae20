/*
 * Description section for objects retained by classes. It passes the class data and context to the
 * label section and supplies the kind key, the item name and the singular and plural message
 * labels.
 */
package com.zendeno.frontend.description;

import com.zendeno.core.model.ClassData;
import com.zendeno.frontend.heap.selection.DescriptionContext;
import com.zendeno.frontend.heap.selection.HeapWalkerMessages;

public class RetainedClassesView extends ObjectLabelSection {

  public RetainedClassesView(ClassData[] items, DescriptionContext context) {
    super(items, context);
  }

  @Override
  protected String getKind() {
    return "retainedItems";
  }

  @Override
  protected String getItemName() {
    return "classes";
  }

  @Override
  protected String getPluralLabel() {
    return HeapWalkerMessages.getString("retained.objects.by.multiple.classes.label");
  }

  @Override
  protected String getSingularLabel() {
    return HeapWalkerMessages.getString("retained.objects.by.classes.label");
  }
}
