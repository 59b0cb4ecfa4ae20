package com.zendeno.core.analysis2;

import com.zendeno.core.analysis.HeapObjectInfo;
import com.zendeno.core.analysis.ObjectSet;
import com.zendeno.core.analysis.ObjectVisitor;
import com.zendeno.core.model.HeapClassData;
import com.zendeno.core.model.HeapFieldDescriptor;

import java.io.IOException;

/**
 * Subroutine of ReferenceAnalyzer. Adds the object to the result set if the
 * visited inner class instance references it through its this$0 field.
 */
class InnerClassRetentionVisitor extends ObjectVisitor
{
  /**
   * Despite its name, this holds the object index of the dominated object that this$0 is expected
   * to point to.
   */
  final int classIndex;

  final HeapClassData innerClass;

  /**
   * The set that receives the retaining objects.
   */
  final ObjectSet retained;

  final ReferenceAnalyzer analyzer;

  InnerClassRetentionVisitor(ReferenceAnalyzer analyzer, int classIndex,
                             HeapClassData innerClass, ObjectSet retained)
  {
    super();
    this.classIndex = classIndex;
    this.innerClass = innerClass;
    this.retained = retained;
    this.analyzer = analyzer;
  }

  /**
   * Checks whether the reference points to classIndex through this$0.
   *
   * @return false to stop visiting, true to continue
   */
  @Override
  public boolean visit(int targetId, int nonref, boolean datatype)
      throws IOException
  {
    try
    {
      // the number of the current field
      if (targetId == classIndex)
      {
        // nonref is treated as a position in the visited parent's instance field list, so
        // innerClass must be the class of the object being iterated.
        HeapFieldDescriptor desc = (HeapFieldDescriptor)innerClass.getAllInstanceFields()
            .get(nonref);
        if (desc.getName().equals("this$0"))
        {
          HeapObjectInfo item = analyzer.snapshot.getHeapItem(classIndex);
          retained.add(item, classIndex);
          // Returning false stops iteration, so each outer object is added at most once per visit.
          return false;
        }
      }
    }
    catch (Throwable ignore)
    {
      // errors while inspecting a reference are ignored
    }

    return true;
  }
}
