/*
 * Base for the time-valued thread columns. Each subclass states whether its value is a timestamp
 * and whether it sorts descending by default, and this class feeds both flags into a
 * ThreadTimeModel with millisecond resolution, bound to the view's MainWindow.
 */
package com.zendeno.frontend.threads.columns;

import com.welneria.framework.gui.components.ButtonPanelBase;
import com.zendeno.frontend.MainWindow;
import com.zendeno.frontend.display.base.DurationFormat;
import com.zendeno.frontend.display.base.table.ContentElement;
import com.zendeno.frontend.threaddump.ThreadTableView;
import com.zendeno.frontend.views.toolbar.threads.ThreadTimeModel;

public abstract class TimedThreadColumn extends ThreadColumn {
    /**
     * Has no initializer, so a value assigned from createModel during the superclass constructor
     * is not cleared afterwards.
     */
    private ThreadTimeModel model;

    protected TimedThreadColumn(String name, ThreadTableView threadView) {
        super(name, threadView);
    }

    protected abstract boolean isDefaultSortDescending();

    protected abstract boolean isTimestamp();

    @Override
    protected ContentElement getContentType() {
        return ContentElement.CUSTOM;
    }

    @Override
    protected ButtonPanelBase createModel() {
        // The view's window must be a MainWindow or the cast throws; the fixed false argument and
        // MILLISECONDS resolution are the same for every timed column.
        model = new ThreadTimeModel((MainWindow) getThreadView().getWindow(), isTimestamp(), isDefaultSortDescending(), false, DurationFormat.Resolution.MILLISECONDS);
        return model;
    }

    @Override
    protected int getPreferredWidth() {
        return 75;
    }

    @Override
    protected int getSortOrder() {
        return 2;
    }
}
