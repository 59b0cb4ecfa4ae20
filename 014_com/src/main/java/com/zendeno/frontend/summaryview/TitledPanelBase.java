/*
 * Base for dialog-holding panels with an optional titled border; init stores the owner and title,
 * then runs onCreate, onLayout, createDialog, onBind and onFinish in that order.
 */
package com.zendeno.frontend.summaryview;

import com.zendeno.frontend.SessionFrame;
import com.zendeno.frontend.widgets.DialogHolder;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.BorderFactory;
import javax.swing.JComponent;
import javax.swing.border.Border;
import javax.swing.border.TitledBorder;

/**
 * Base class for views that have titled borders.
 * 
 */
public abstract class TitledPanelBase extends DialogHolder implements ActionListener {
	
	/** Properties */
	private SessionFrame owner;
	private String title;

	/**
	 * This constructor does not call init, so a subclass using it must call init itself for the
	 * hooks to run and the owner and title to be set.
	 */
	public TitledPanelBase(SessionFrame owner) {
		super(owner);
	}

	
	public TitledPanelBase(SessionFrame owner, String title) {
		this(owner);
		init(owner, title);
	}
	
	/** Abstract methods */
	
	protected abstract String getTitleText();
	

	protected void init(SessionFrame owner, String title) {
		this.owner = owner;
		this.title = title;
		
		onCreate();
		onLayout();
		createDialog();
		onBind();
		onFinish();
	}
	

	@Override
	public void actionPerformed(ActionEvent e) {
	}

	@Override
	protected String getTitle() {
		return title;
	}

	/** Template methods */
	protected void onCreate() {
	}
	
	protected void onLayout() {
	}
	
	protected void onBind() {
	}
	
	protected void onFinish() {
	}

	@Override
	protected void applyBorder(JComponent container) {
		if (hasTitledBorder()) {
			// The caption comes from getTitleText, not from the stored title, and sits on an empty
			// border with 6 pixels of padding above the content.
			TitledBorder titledBorder = new TitledBorder(BorderFactory.createEmptyBorder(), getTitleText());
			Border emptyBorder = BorderFactory.createEmptyBorder(6, 0, 0, 0);
			container.setBorder(BorderFactory.createCompoundBorder(titledBorder, emptyBorder));
		}
	}

	/**
	 * Override me
	 */
	protected boolean hasTitledBorder() {
		return true;
	}
	
	/**
	 * Returns null until init has run.
	 */
	protected SessionFrame getOwner() {
		return owner;
	}

}
