/*
 * Builds the heap walker's tab strip from the seven view actions a ProfileView exposes, first to
 * seventh. Navigation counts as enabled only while that view's current panel is not waiting.
 */
package com.zendeno.frontend.heapwalker.view;

import com.zendeno.frontend.bookmarks.ViewSelectorBar;
import com.zendeno.frontend.k.c.b.views.ViewAction;

import java.util.ArrayList;
import java.util.List;

/**
 * Navigation bar of the heap walker screen. Shows an entry for each view.
 */
public class NavigationBar extends ViewSelectorBar<ViewAction> {
  private ProfileView profileView;

  public NavigationBar(ProfileView profileView) {
    this.profileView = profileView;

    // profileView is assigned first, so getActions can read it if build asks for the actions.
    build();
  }

  @Override
  protected List<ViewAction> getActions() {
    List<ViewAction> tabs = new ArrayList<>();
    tabs.add(profileView.getFirstTab());
    tabs.add(profileView.getSecondTab());
    tabs.add(profileView.getThirdTab());
    tabs.add(profileView.getFourthTab());
    tabs.add(profileView.getFifthTab());
    tabs.add(profileView.getSixthTab());
    tabs.add(profileView.getSeventhTab());
    return tabs;
  }

  public boolean isNavigationEnabled() {
    return !profileView.isCurrentViewLocked();
  }
}
