/*
 * Centers a NoticeView whose message is set once in the constructor, and animates it only while
 * the panel is shown. The constructor creates the view before laying it out. On show, the listener
 * starts the animation when isVisibleOnShow allows it. On hide, it stops the animation and resets
 * the step to zero.
 */
package com.zendeno.frontend.statistics;

import com.zendeno.frontend.toplevel.common.NoticeView;
import com.zendeno.frontend.views.ProbeData;
import com.zendeno.frontend.stacktrace.ViewPanel;

import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;

import net.miginfocom.swing.MigLayout;

/**
 * A panel that displays a simple message at the center.
 * 
 * @param <F>
 *            The ProbeData type
 */
public class ProbeNoticePanel<F extends ProbeData> extends StatisticsPanel<F> {

	protected NoticeView content;

	private String message;

	public ProbeNoticePanel(ViewPanel<F> viewPanel, String msg) {
		super(viewPanel);
		this.message = msg;
		createContent();
		layoutContent();
		addListeners();
	}

	/**
	 * Hook that lets subclasses suppress the animation on show. It always returns true here.
	 */
	public boolean isVisibleOnShow() {
		return true;
	}

	private void createContent() {
		content = new NoticeView();
		content.getMessagePanel().setMessage(message);
	}

	private void layoutContent() {
		setLayout(new MigLayout("align 50% 50%", "[]", "[]"));
		add(content);
	}

	private void addListeners() {
		addComponentListener(new ComponentAdapter() {

			@Override
			public void componentShown(ComponentEvent e) {
				if (isVisibleOnShow()) {
					content.getMessagePanel().setAnimated(true);
				}
			}

			@Override
			public void componentHidden(ComponentEvent e) {
				content.getMessagePanel().setAnimated(false);
				content.getMessagePanel().setAnimationStep(0);
			}
		});
	}
}
