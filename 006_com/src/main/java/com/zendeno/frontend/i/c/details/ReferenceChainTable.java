/*
 * Tree selector for a ReferenceSection that expands each reference into its chain of path nodes;
 * list entries must be TreeSelectionHelper instances or the cast fails.
 */
package com.zendeno.frontend.i.c.details;

import com.zendeno.frontend.heapwalker.AbstractTreeSelector;
import com.zendeno.frontend.heapwalker.references.TreeSelectionHelper;

import java.util.List;

import javax.swing.JPanel;

class ReferenceChainTable extends AbstractTreeSelector
{
  final ReferenceSection owner10;

  ReferenceChainTable(ReferenceSection referenceSection, JPanel panel, List list, String s)
  {
    super(referenceSection, panel, list, s);
    owner10 = referenceSection;
  }

  @Override
  protected List getNodes(Object o)
  {
    return ((TreeSelectionHelper) o).getPathNodes();
  }
}
