/*
 * Queued call of startUi with the stored file and frame, letting the application open a file in a
 * given view from a task.
 */
package com.zendeno.frontend;

import java.io.File;

/**
 * The application, file and frame are fixed at construction and passed unchanged to startUi when
 * the task runs.
 */
class OpenFileTask implements Runnable
{
    final File file;
    final FrontendFrame view;
    final FrontendApplication application;

    OpenFileTask(FrontendApplication application, File file, FrontendFrame view)
    {
        this.application = application;
        this.file = file;
        this.view = view;
    }

    @Override
    public void run()
    {
        application.startUi(file, view);
    }
}
