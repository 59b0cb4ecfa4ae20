/*
 * A toolbar panel with a bold title label placed above the content. The superclass constructor
 * calls `createMenus`, which creates the label, and then `layoutContent`, which calls
 * `configureConstraints` to add the label. Only after that does `setTitle` run, so the label
 * exists when its text is set.
 */
package com.zendeno.frontend.ui.tabs;

import com.zendeno.frontend.framework.AbstractSession;
import com.zendeno.frontend.framework.view.DataView;
import com.zendeno.frontend.framework.view.InfoProvider;
import com.zendeno.frontend.framework.view.data.DataSource;

import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.Insets;

import javax.swing.JLabel;

public class TitledToolbarPanel<F extends AbstractSession> extends ToolbarPanel<F>
{
	/**
	 * This field has no initializer, so the value assigned in `createMenus` during the superclass
	 * constructor is not overwritten afterwards.
	 */
	private JLabel titleLabel;

	public TitledToolbarPanel(DataSource<F> source, DataView<F> content, String title)
	{
		super(source, content);
		setTitle(title);
	}

	/**
	 * The title becomes the content component's name as well as the label text.
	 */
	public void setTitle(String title)
	{
		titleLabel.setText(title);
		getContent().setName(title);
	}

	public void onRefresh()
	{
		super.onRefresh();
		DataView content = getContent();
		// The cast assumes the source view is a `DataSource`; content that is not an
		// `InfoProvider` leaves the source info unchanged.
		if (content instanceof InfoProvider)
		{
			((DataSource)getSourceView()).setInfo(((InfoProvider)content).getInfo());
		}
	}

	protected void configureConstraints(GridBagConstraints c)
	{
		c.gridx = 0;
		// With `gridx` 0 and a relative `gridy`, each component is stacked below the previous one,
		// so the content added later sits under the title.
		c.gridy = GridBagConstraints.RELATIVE;
		c.fill = GridBagConstraints.HORIZONTAL;
		c.weightx = 1;
		c.insets = new Insets(5, 5, 5, 5);
		add(titleLabel, c);
	}

	protected void createMenus()
	{
		super.createMenus();
		titleLabel = new JLabel(" ");
		titleLabel.setFont(titleLabel.getFont().deriveFont(Font.BOLD));
	}
}
