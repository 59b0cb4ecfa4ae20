/*
 * Edits one MBean attribute value in a dialog whose content is a parameter form holding only the
 * given OperationParam. On confirm, the form entry is converted and passed to the MBean browser as
 * the attribute's new value. If conversion fails, an error message is shown and the dialog refuses
 * to confirm.
 */
package com.zendeno.frontend.mbean.attributes;

import com.zendeno.jmx.ConversionException;
import com.zendeno.jmx.OperationParam;
import com.zendeno.frontend.IconLoader;
import com.zendeno.frontend.mbean.MBeanBrowser;
import com.zendeno.frontend.views.mbean.tabs.OperationParamsForm;
import com.zendeno.frontend.widgets.DialogHolder;

import java.util.Collections;
import java.util.List;

import javax.management.MBeanAttributeInfo;
import javax.swing.JComponent;
import javax.swing.JOptionPane;

public class AttributeEditDialog extends DialogHolder
{
	private MBeanAttributesPanel panel;
	private MBeanAttributeInfo attributeInfo;
	private OperationParam value;
	private OperationParamsForm table;

	public AttributeEditDialog(MBeanAttributesPanel panel, MBeanAttributeInfo attributeInfo, OperationParam value)
	{
		// The fields are assigned before createDialog is called, so any overridden hook it invokes
		// already sees them set.
		super(panel.getFrame());
		this.panel = panel;
		this.attributeInfo = attributeInfo;
		this.value = value;
		createDialog();
	}

	@Override
	protected String getSubtitle()
	{
		return panel.getTitle();
	}

	@Override
	protected String getTitle()
	{
		return "Edit Attribute Value";
	}

	@Override
	protected JComponent createContent()
	{
		// A singleton list means getValues yields exactly one entry, which canConfirm reads at
		// index 0.
		table = new OperationParamsForm(Collections.singletonList(value));
		return table;
	}

	@Override
	protected int getPreferredWidth()
	{
		return -1;
	}

	@Override
	protected int getPreferredHeight()
	{
		return -1;
	}

	@Override
	protected boolean canConfirm()
	{
		MBeanBrowser browser = panel.getBrowser();
		try {
			List newValues = table.getValues();
			// The value is written before super.canConfirm is consulted, so the write happens even
			// if the base check then declines.
			browser.setAttributeValue(attributeInfo, newValues.get(0));
			return super.canConfirm();
		}
		catch (ConversionException e) {
			IconLoader.showMessage(getWindow(), "Conversion error", e.getMessage(), JOptionPane.ERROR_MESSAGE);
			return false;
		}
	}
}
