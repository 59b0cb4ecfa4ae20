package com.zendeno.integrations.eclipse;

import com.zendeno.integrations.platform.HostPlatform;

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
 * Preference page for plugin settings.
 */
public class PreferencePage extends org.eclipse.jface.preference.PreferencePage implements
        IWorkbenchPreferencePage
{
  //--------------------------------
  // Variables
  private Text executableText;
  private Button browseButton;
  private Button reuseWindowButton;
  private Button newWindowButton;

  
  //--------------------------------
  // Methods
  // Init.
  protected Control createContents(Composite parent)
  {
    Composite control = new Composite(parent, SWT.NONE);
    GridLayout layout = new GridLayout();
    layout.marginHeight = 0;
    layout.marginWidth = 0;
    // Zero margins let the page content line up with the preference dialog's own insets.
    control.setLayout(layout);
    
    createExecutableSection(control);
    createWindowGroup(control);
    // Create a control at the end of the pane to distribute extra 
    // vertical space so that the contents are not heaped up in
    // the top corner of the preference page.
    Composite bottomFiller = new Composite(control, SWT.NONE);
    // FILL_VERTICAL makes this empty composite take up the remaining height.
    bottomFiller.setLayoutData(new GridData(GridData.FILL_VERTICAL));
    
    // get the current preferences
    init(null);
    
    return control;
  }
  
  /**
   * Two columns: the label spans both, then the text field and the Browse button share one row.
   */
  private void createExecutableSection(Composite parent)
  {
    // section with ruled line
    Composite section = new Composite(parent, SWT.NONE);
    setGridDataFill(section);
    GridLayout sectionLayout = new GridLayout();
    sectionLayout.marginHeight = 0;
    sectionLayout.marginWidth = 0;
    sectionLayout.numColumns = 2;
    section.setLayout(sectionLayout);
    
    Label groupLabel = new Label(section, SWT.LEFT);
    groupLabel.setText("ZendeNo executable:");
    final GridData gridData = new GridData();
    gridData.horizontalAlignment = GridData.BEGINNING;
    gridData.horizontalSpan = 2;
    groupLabel.setLayoutData(gridData);
    
    executableText = new Text(section, SWT.SINGLE | SWT.BORDER);
    GridData textGridData = new GridData();
    textGridData.horizontalAlignment = GridData.FILL;
    // Only the text field grabs extra width, so the button stays at its natural size on the right.
    textGridData.grabExcessHorizontalSpace = true;
    textGridData.verticalAlignment = GridData.CENTER;
    textGridData.grabExcessVerticalSpace = false;
    executableText.setLayoutData(textGridData);
    
    browseButton = new Button(section, SWT.NONE);
    GridData browseGridData = new GridData();
    browseGridData.grabExcessHorizontalSpace = false;
    browseGridData.horizontalAlignment = GridData.END;
    browseButton.setLayoutData(browseGridData);
    browseButton.setText("Browse ...");
    browseButton.addSelectionListener(new SelectionAdapter()
    {
      public void widgetSelected(SelectionEvent e)
      {
        browseExecutable();
      }
    });
  }
  
  /**
   * The two radio buttons are exclusive within this group; together they store PROPERTY_NEW_WINDOW
   * as a single boolean.
   */
  private void createWindowGroup(Composite parent)
  {
    // Section with ruled line
    Group section = new Group(parent, SWT.SHADOW_IN);
    setGridDataFill(section);
    section.setText("Open new window in ZendeNo");
    section.setLayout(new RowLayout(SWT.HORIZONTAL));
    reuseWindowButton = new Button(section, SWT.RADIO);
    reuseWindowButton.setText("Reuse last window");
    newWindowButton = new Button(section, SWT.RADIO);
    newWindowButton.setText("Always new window");
  }
  
  private void setGridDataFill(Composite control)
  {
    GridData gridData = new GridData();
    gridData.horizontalAlignment = GridData.FILL;
    gridData.grabExcessHorizontalSpace = true;
    control.setLayoutData(gridData);
  }
  
  /**
   * Inherited from {@link IWorkbenchPreferencePage} and called upon startup.
   */
  public void init(IWorkbench workbench)
  {
    // The framework may call this before createContents; createContents then calls it again once
    // the widgets exist.
    if (executableText == null)
    {
      // widgets have not been initialized yet
      return;
    }
    // Read property "executable" and initialize text.
    EclipsePlugin plugin = EclipsePlugin.getDefault();
    // This goes through the plugin's refresh logic, so opening the page may overwrite the stored
    // executable with the bundled one.
    String executable = plugin.getZendeNoExecutable();
    if (executable != null)
    {
      executableText.setText(executable);
    }
    // Read property "newWindow" and update radio buttons.
    boolean newWindow = getPreferenceStore().getBoolean(EclipsePlugin.PROPERTY_NEW_WINDOW);
    newWindowButton.setSelection(newWindow);
    // Exactly one radio button is selected, even when the preference has never been stored (false
    // selects "Reuse last window").
    reuseWindowButton.setSelection(!newWindow);
  }

  /**
   * The page uses the plugin's store, so values written here are what EclipsePlugin and the
   * sessions read.
   */
  protected IPreferenceStore doGetPreferenceStore()
  {
    return EclipsePlugin.getDefault().getPreferenceStore();
  }
  
  public boolean performOk()
  {
    storeValues();
    EclipsePlugin instance = EclipsePlugin.getDefault();
    instance.savePluginPreferences();
    return true;
  }
  
  /**
   * Inherited from {@link PreferencePage}.
   * Throws away changes since the page was last opened or
   * since the last apply or ok command.
   */
  protected void performDefaults()
  {
    // Current changes are thrown away by reloading the stored values.
    init(null);
  }
  
  private void storeValues()
  {
    IPreferenceStore preferenceStore = getPreferenceStore();
    // The text is stored as entered, without checking that the file exists; an empty entry lets
    // getZendeNoExecutable refill it from the bundle.
    preferenceStore.setValue("zendenoExecutable", executableText.getText());
    preferenceStore.setValue(EclipsePlugin.PROPERTY_NEW_WINDOW, newWindowButton.getSelection());
  }
  
  // Callbacks.
  private void browseExecutable()
  {
    FileDialog dialog = new FileDialog(browseButton.getShell());
    String startFolder = executableText.getText();
    if (HostPlatform.isWindows())
    {
      // all Windows end in *.exe
      dialog.setFilterExtensions(new String[] { "zendeno.exe" });
    }
    else if (HostPlatform.isMacOS())
    {
      // take previous executable and select folder in predecessor folder
      dialog.setFilterExtensions(new String[] { ".app" });
      if ((startFolder != null) && (startFolder.trim().length() > 0))
      {
        File executable = new File(startFolder);
        // On macOS an application bundle is a directory, so the dialog opens in the folder that
        // contains the previous bundle.
        if (executable.isDirectory() && executable.getParentFile().isDirectory())
        {
          startFolder = executable.getParentFile().getAbsolutePath();
        }
      }
    }
    else
    {
      dialog.setFilterExtensions(new String[] { "zendeno" });
    }
    // On Windows and Linux the filter path is the previous executable path itself, not its folder.
    dialog.setFilterPath(startFolder);
    String result = dialog.open();
    // A null result means the dialog was cancelled, so the text field keeps its value.
    if (result != null)
    {
      executableText.setText(result);
    }
  }
}
