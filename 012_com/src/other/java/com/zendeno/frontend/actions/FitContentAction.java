/*
 * Swing action labelled "Fit Content" that asks its frontend to fit the view to the window, with
 * 16- and 24-pixel zoom icons.
 */
package com.zendeno.frontend.actions;

import com.zendeno.frontend.FrontendUtil;

import java.awt.event.ActionEvent;

import javax.swing.Action;
import javax.swing.Icon;

public class FitContentAction extends FrontendAction
{
	/**
	 * Both icons are loaded once per class and shared by every instance.
	 */
	private final static Icon largeIcon = FrontendUtil.loadImage("zoom_fit_24.png");
	private final static Icon smallIcon = FrontendUtil.loadImage("zoom_fit_16.png");

    public FitContentAction(ZoomablePanel frontend)
    {
        super(frontend);
        init();
    }

    public FitContentAction()
    {
		init();
    }

	private void init()
	{
		putValue(Action.NAME, "Fit Content");
		putValue(Action.SHORT_DESCRIPTION, "Fit Content");
		putValue(Action.SMALL_ICON, smallIcon);
		// The large icon is stored under the plain "largeIcon" key, next to the standard
		// small-icon key.
		putValue("largeIcon", largeIcon);
	}

	public void actionPerformed(ActionEvent event)
    {
        frontend.fitToWindow();
    }

}
