/*
 * A Runnable that calls refreshViews on the given MainWindow each time it runs.
 */
package com.zendeno.frontend.datarequest

import com.zendeno.frontend.MainWindow

/**
 * 视图刷新任务
 */
class ViewRefreshRunnable(private val mainWindow: MainWindow) : Runnable {
    override fun run() {
        mainWindow.refreshViews()
    }
}
