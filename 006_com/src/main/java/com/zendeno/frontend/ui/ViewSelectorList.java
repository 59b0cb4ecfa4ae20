/*
 * Navigation list for the selector bar that supplies ViewSelectorListHelper as its navigation
 * helper, so rows are narrowed and selection is painted in the rollover style.
 */
package com.zendeno.frontend.ui;

import com.jidesoft.navigation.NavigationList;
import com.jidesoft.swing.NavigationComponentHelper;

import javax.swing.ListModel;

class ViewSelectorList extends NavigationList {

  final ViewSelectorBase owner;

  ViewSelectorList(ViewSelectorBase owner, ListModel model) {
    super(model);
    this.owner = owner;
  }

  protected NavigationComponentHelper createNavigationHelper() {
    return new ViewSelectorListHelper(this);
  }
}
