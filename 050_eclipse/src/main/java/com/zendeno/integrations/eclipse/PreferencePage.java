/*
 * Shows a label and a single-line text field for the ZendeNo executable path, and writes the field
 * back to the plugin's preference store when the page is confirmed. Only the path key is written
 * and the stored timestamp is left as it is, so an edited path survives EclipsePlugin's check for
 * as long as the bundled timestamp still matches.
 */
package com.zendeno.integrations.eclipse;

import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.IWorkbenchPreferencePage;

/**
 * Edits the single "zendenoExecutable" preference; ProfilingAction reads the same key and may
 * overwrite it from the shared value.
 */
public class PreferencePage extends org.eclipse.jface.preference.PreferencePage implements IWorkbenchPreferencePage
{
    private Text executableText;
    private Label label;


    protected Control createContents(Composite parent)
    {
        // The label and text field are added directly to parent; the Composite returned below is
        // an empty placeholder.
        label = createLabel(parent, "ZendeNo executable:");
        executableText = createText(parent);
        // init does nothing until the text field exists, so the field is filled from the store
        // here, right after it is created.
        init(null);
        return new Composite(parent, SWT.NONE);
    }


    public void init(IWorkbench workbench)
    {
        // A call that arrives before createContents finds no field yet and returns without
        // touching the store.
        if(executableText == null)
            return;
        String executable = getPreferenceStore().getString("zendenoExecutable");
        if(executable != null)
            executableText.setText(executable);
    }


    protected IPreferenceStore doGetPreferenceStore()
    {
        return EclipsePlugin.getDefault().getPreferenceStore();
    }


    public boolean performOk()
    {
        // The value is put into the store first and then saved, so the edited path persists beyond
        // this session.
        storeExecutable();
        EclipsePlugin.getDefault().savePluginPreferences();
        return true;
    }


    private void storeExecutable()
    {
        getPreferenceStore().setValue("zendenoExecutable", executableText.getText());
    }


    private Text createText(Composite parent)
    {
        Text text = new Text(parent, SWT.SINGLE | SWT.BORDER);
        GridData gd = new GridData();
        gd.horizontalAlignment = GridData.FILL;
        gd.grabExcessHorizontalSpace = true;
        gd.verticalAlignment = GridData.CENTER;
        gd.grabExcessVerticalSpace = false;
        text.setLayoutData(gd);
        return text;
    }


    private Label createLabel(Composite parent, String text)
    {
        Label label = new Label(parent, SWT.LEFT);
        label.setText(text);
        GridData gd = new GridData();
        gd.horizontalAlignment = GridData.BEGINNING;
        label.setLayoutData(gd);
        return label;
    }
}
