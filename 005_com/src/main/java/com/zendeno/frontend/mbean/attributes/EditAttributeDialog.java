/*
 * Dialog that edits a single attribute value. It shows a ParameterEditorPanel built for one
 * OperationParam. When the user tries to close it, the edited value is written back through the
 * owning MBean view; a conversion failure shows an error and keeps the dialog open.
 */
package com.zendeno.frontend.mbean.attributes;

import com.zendeno.telemetry2.ConversionException;
import com.zendeno.telemetry2.OperationParam;
import com.zendeno.frontend.d.display.ManagedWindow;
import com.zendeno.frontend.views.mbean.MBeanView;
import com.zendeno.frontend.mbean.view.ParameterEditorPanel;
import com.zendeno.frontend.DialogUtil;
import com.zendeno.frontend.FrontendMessages;

import java.util.Collections;
import java.util.List;

import javax.management.MBeanAttributeInfo;
import javax.swing.JComponent;
import javax.swing.JOptionPane;

public class EditAttributeDialog extends ManagedWindow {
	private ValueView owner;
	private MBeanAttributeInfo attributeInfo;
	private OperationParam value;
	private ParameterEditorPanel editor;

	public EditAttributeDialog(ValueView owner, MBeanAttributeInfo attributeInfo, OperationParam value) {
		super(owner.getContext());
		this.owner = owner;
		this.attributeInfo = attributeInfo;
		this.value = value;
		// The fields are assigned first so they are already set when initialize runs.
		initialize();
	}

	@Override
	protected String getTitleSuffix() {
		return owner.getDisplayName();
	}

	@Override
	protected String getTitle() {
		return FrontendMessages.getMessage("edit.attribute.value.title");
	}

	@Override
	protected JComponent createContent() {
		editor = new ParameterEditorPanel(Collections.singletonList(value));
		return editor;
	}

	@Override
	protected int getDefaultWidth() {
		return -1;
	}

	@Override
	protected int getDefaultHeight() {
		return -1;
	}

	@Override
	protected boolean isCloseAllowed() {
		// Closing commits the edit: the first value from the editor goes to setAttribute, and the
		// superclass is consulted only if that succeeds. A ConversionException shows an error and
		// returns false, so the dialog stays open with the user's input for correction.
		MBeanView mbeanView = owner.getOwner();		
		try {
			List list = editor.getValues();
			mbeanView.setAttribute(attributeInfo, list.get(0));
			return super.isCloseAllowed();
		}
		catch (ConversionException e) {
			DialogUtil.showMessage(getDialog(), FrontendMessages.getMessage("conversion.error.alert"), e.getMessage(), JOptionPane.ERROR_MESSAGE);
			return false;
		}
	}
}
