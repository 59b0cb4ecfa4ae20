/*
 * Wraps one DetailView, titled and centred, as a card, and marks its controller active only while
 * the card is visible. The constructor stores the title, creates the view, lays it out and then
 * adds the visibility listener. These visibility callbacks come in addition to the refresh-on-show
 * that ViewPanel adds.
 */
package com.zendeno.frontend.cardviews;

import com.zendeno.frontend.view.common.BaseView;
import com.zendeno.frontend.filter.DetailView;
import com.zendeno.frontend.window.BaseWindow;

import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;

import net.miginfocom.swing.MigLayout;

public class SingleViewPanel<F extends BaseWindow> extends ViewPanel<F>
{
	private DetailView view;
	private String title;


	public SingleViewPanel(BaseView<F> owner, String title)
	{
		super(owner);

		// Assigned before createView, which reads it.
		this.title = title;

		createView();
		layoutView();

		addVisibilityListener();
	}


	private void createView()
	{
		view = new DetailView();
		view.getController().setTitle(title);
	}


	private void layoutView()
	{
		// "align 50% 50%" centres the single cell both horizontally and vertically in the panel.
		setLayout(new MigLayout("align 50% 50%", "[]", "[]"));
		add(view);
	}


	private void addVisibilityListener()
	{
		// CardLayout changes the visibility of cards as it switches them, which fires these
		// events, so the view is active only while its card is the one shown.
		addComponentListener(new ComponentAdapter()
		{
			@Override
			public void componentShown(ComponentEvent e)
			{
				view.getController().setActive(true);
			}

			@Override
			public void componentHidden(ComponentEvent e)
			{
				view.getController().setActive(false);
			}
		});
	}
}
