package layout.multipage;

import app.linked.Node3;

/**
 * Information about a node of the multi-page layout graph.
 */
public interface TreeItem {

  /**
   * TreeNodeBuilder.getNodeSize gives LABEL, GROUP and INNER fixed sizes.
   */
  byte TYPE_LABEL = 4;
  byte TYPE_GROUP = 3;
  byte TYPE_INNER = 2;
  byte TYPE_LEAF = 1;
  byte TYPE_ROOT = 0;

  Node3 getTarget();

  int getIndex();

  byte getType();

  Object getData();

  Node3 getSource();

}
