/*
 * Runnable that re-applies the page's bookmark combo enabled state when run.
 */
package com.zendeno.frontend.comparison.memory3;

class ComparisonTypeRefresher implements Runnable {
  final ComparisonTypePage page;

  ComparisonTypeRefresher(ComparisonTypePage page) {
    this.page = page;
  }

  @Override
  public void run() {
    page.updateBookmarkEnabled();
  }
}
