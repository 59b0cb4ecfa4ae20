package com.welneria.framework.gui.quicksearch;

/**
 * Runs selectMatch on the event dispatch thread for a match found by the background thread.
 */
class RowSelectTask implements Runnable {
  final SearchCellRenderer renderer;
  final QuickSearchTreeTable owner;

  RowSelectTask(QuickSearchTreeTable owner, SearchCellRenderer renderer) {
    this.owner = owner;
    this.renderer = renderer;
  }

  @Override
  public void run() {
    /*
     * This will run in the dispatch thread where Swing stuff can get done without causing any swing lock ups
     */
    this.owner.selectMatch(this.renderer);
  }

}
