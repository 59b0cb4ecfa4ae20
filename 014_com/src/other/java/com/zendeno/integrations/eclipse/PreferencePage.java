/*
 * Workbench preference page for the executable path and for whether ZendeNo reuses its last
 * window, both stored in the plug-in's preference store. createContents builds the widgets and
 * then calls init to fill them. init does nothing until the widgets exist, which is why
 * createContents calls it again. OK writes the widget values to the store and persists them.
 * Restore Defaults reloads the current values rather than resetting them. Browse opens a file
 * dialog whose filter and start folder depend on a.h() and a.j().
 */
package com.zendeno.integrations.eclipse;

import com.zendeno.integrations.a.a;

import java.io.File;

import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.layout.RowLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.FileDialog;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.IWorkbenchPreferencePage;

/**
 * Preference page for ZendeNo options
 */
public class PreferencePage extends org.eclipse.jface.preference.PreferencePage implements IWorkbenchPreferencePage
{
  /**
   * Null until createContents runs; init relies on this to tell whether the widgets exist.
   */
  private Text executableText;

  private Button browseButton;

  /**
   * Paired radio buttons; init selects exactly one of them from the boolean preference.
   */
  private Button reuseWindowButton;

  private Button newWindowButton;

  @Override
  protected Control createContents(Composite aParent)
  {
    Composite contents = new Composite(aParent, SWT.NONE);
    GridLayout layout = new GridLayout();
    layout.marginHeight = 0;
    layout.marginWidth = 0;
    contents.setLayout(layout);

    createExecutableRow(contents);
    createWindowGroup(contents);
    new Composite(contents, SWT.NONE).setLayoutData(new GridData(GridData.FILL_VERTICAL));

    // The workbench calls init before createContents, while the fields are still null, so the
    // widgets are filled here.
    init(null);

    return contents;
  }

  private void createExecutableRow(Composite parent)
  {
    Composite row = new Composite(parent, SWT.NONE);
    fillHorizontally(row);

    GridLayout layout = new GridLayout();
    layout.marginHeight = 0;
    layout.marginWidth = 0;
    // With two columns, the label spans the first row and the text field and browse button share
    // the second.
    layout.numColumns = 2;
    row.setLayout(layout);

    Label executableLabel = new Label(row, SWT.LEFT);
    executableLabel.setText("ZendeNo executable:");
    GridData gridData = new GridData();
    gridData.horizontalAlignment = GridData.BEGINNING;
    gridData.horizontalSpan = 2;
    executableLabel.setLayoutData(gridData);

    executableText = new Text(row, SWT.BORDER | SWT.SINGLE);
    gridData = new GridData();
    gridData.horizontalAlignment = GridData.FILL;
    // Only the text field grabs extra width, so the button keeps its natural size at the right
    // end.
    gridData.grabExcessHorizontalSpace = true;
    gridData.verticalAlignment = GridData.CENTER;
    gridData.grabExcessVerticalSpace = false;
    executableText.setLayoutData(gridData);

    browseButton = new Button(row, SWT.NONE);
    gridData = new GridData();
    gridData.grabExcessHorizontalSpace = false;
    gridData.horizontalAlignment = GridData.END;
    browseButton.setLayoutData(gridData);
    browseButton.setText("Browse ...");
    browseButton.addSelectionListener(new SelectionAdapter() {
      @Override
      public void widgetSelected(SelectionEvent aE)
      {
        browseForExecutable();
      }
    });
  }

  private void createWindowGroup(Composite parent)
  {
    Group group = new Group(parent, SWT.SHADOW_IN);
    fillHorizontally(group);
    group.setText("Open new window in ZendeNo");
    group.setLayout(new RowLayout(SWT.HORIZONTAL));

    reuseWindowButton = new Button(group, SWT.RADIO);
    reuseWindowButton.setText("Reuse last window");

    newWindowButton = new Button(group, SWT.RADIO);
    newWindowButton.setText("Always new window");
  }

  private void fillHorizontally(Composite control)
  {
    GridData data = new GridData();
    data.horizontalAlignment = GridData.FILL;
    data.grabExcessHorizontalSpace = true;
    control.setLayoutData(data);
  }

  @Override
  public void init(IWorkbench aWorkbench)
  {
    // Skips the workbench's early call, made before the widgets exist.
    if (executableText == null)
      return;
    // Uses getZendeNoExecutable rather than the raw preference, so opening the page may also
    // adopt and save a value from the bundled properties file.
    String executable = EclipsePlugin.getDefault().getZendeNoExecutable();
    if (executable != null)
      executableText.setText(executable);

    // An unset boolean preference reads as false, so "Reuse last window" is selected by default.
    boolean openNewWindow = getPreferenceStore().getBoolean(EclipsePlugin.PROPERTY_NEW_WINDOW);
    newWindowButton.setSelection(openNewWindow);
    reuseWindowButton.setSelection(!openNewWindow);
  }

  @Override
  protected IPreferenceStore doGetPreferenceStore()
  {
    return EclipsePlugin.getDefault().getPreferenceStore();
  }

  @Override
  public boolean performOk()
  {
    // The values go into the store first, and savePluginPreferences then persists them; returning
    // true lets the dialog close.
    savePreferences();
    EclipsePlugin.getDefault().savePluginPreferences();
    return true;
  }

  @Override
  protected void performDefaults()
  {
    // Reloads the stored or bundled values rather than store defaults, discarding unsaved edits.
    init(null);
  }

  private void savePreferences()
  {
    IPreferenceStore store = getPreferenceStore();
    // The path is stored as typed and unchecked; initConnector checks it later. The stored
    // timestamp is unchanged, so this path holds until the bundled timestamp changes.
    store.setValue("zendenoExecutable", executableText.getText());
    store.setValue(EclipsePlugin.PROPERTY_NEW_WINDOW, newWindowButton.getSelection());
  }

  private void browseForExecutable()
  {
    FileDialog fileDialog = new FileDialog(browseButton.getShell());
    String path = executableText.getText();
    if (a.h())
      fileDialog.setFilterExtensions(new String[] { "zendeno.exe" });
    else if (a.j()) {
      fileDialog.setFilterExtensions(new String[] { ".app" });
      // When the current path is a directory, the dialog starts in its parent so that directory
      // shows up as an entry.
      if (path != null && path.trim().length() > 0) {
        File aFile = new File(path);
        if (aFile.isDirectory() && aFile.getParentFile().isDirectory())
          path = aFile.getParentFile().getAbsolutePath();
      }
    }
    else
      fileDialog.setFilterExtensions(new String[] { "zendeno" });
    fileDialog.setFilterPath(path);
    String executable = fileDialog.open();
    // FileDialog.open returns null on cancel, which leaves the text unchanged.
    if(executable != null)
    {
      executableText.setText(executable);
    }
  }

}
