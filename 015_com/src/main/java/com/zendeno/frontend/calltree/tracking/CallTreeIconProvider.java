/*
 * Chooses the icon for a call tree node. Marker nodes get the marker icon without asking the base
 * class. For other nodes the base class's choice is kept, except that a plain method icon becomes
 * the linked-method icon when the node has a link target.
 */
package com.zendeno.frontend.calltree.tracking;

import com.zendeno.core.data.ClassLookup;
import com.zendeno.core.request.ProfileScope;
import com.zendeno.core.model.CallTree;
import com.zendeno.core.model.MethodDescriptor2;
import com.zendeno.core.tree.MethodInfo;
import com.zendeno.frontend.common.ui.tree.Icons;
import com.zendeno.frontend.common.ui.tree.MarkerCallTree;
import com.zendeno.frontend.common.ui.tree.TreeNodeRenderer;

import javax.swing.Icon;

public class CallTreeIconProvider extends Icons<CallTree> {

  @Override
  public Icon getIcon(MethodInfo methodInfo,
          MethodDescriptor2 methodDesc,
          ProfileScope profileScope,
          boolean isProxyClass,
          boolean isStatic,
          short classEncoded,
          CallTree classifier,
          ClassLookup classLookup) {
    if (classifier instanceof MarkerCallTree) {
      return TreeNodeRenderer.markerIcon;
    }
    Icon icon = super.getIcon(methodInfo, methodDesc, profileScope, isProxyClass, isStatic, classEncoded, classifier, classLookup);
    // Only the plain icon is swapped. Any other icon from the base class is returned unchanged,
    // even for a node with a link target.
    if (icon == Icons.plainMethodIcon) {
      if (classifier != null && classifier.getLinkTarget() != null) {
        return Icons.linkedMethodIcon;
      }
    }
    return icon;
  }

}
