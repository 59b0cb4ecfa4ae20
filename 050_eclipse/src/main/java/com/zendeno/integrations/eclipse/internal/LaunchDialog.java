/*
 * Modal dialog that lists the workspace's Java application launch configurations by name, with a
 * checkbox for opening the result in a new window. OK is enabled only while an item is selected,
 * and a double-click on a selected item confirms the dialog as well. okPressed copies the
 * selection and checkbox state into fields before the widgets are disposed, so callers read
 * isCanceled, isNewWindow and getSelectedLaunchConfiguration after open returns.
 */
package com.zendeno.integrations.eclipse.internal;

import java.util.ArrayList;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.debug.core.DebugPlugin;
import org.eclipse.debug.core.ILaunchConfiguration;
import org.eclipse.debug.core.ILaunchManager;
import org.eclipse.jdt.launching.IJavaLaunchConfigurationConstants;
import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.MouseAdapter;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.events.MouseListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.List;
import org.eclipse.swt.widgets.Shell;

public class LaunchDialog extends Dialog
{
    private List list;
    private Label label;
    private Button newWindowButton;


    /**
     * Set only by okPressed and cancelPressed, so it stays false unless one of them runs.
     */
    private boolean canceled;
    private boolean newWindow;
    private ILaunchConfiguration selectedConfiguration;
    /**
     * Parallel to the items of list: populateList adds to both together, so index i in the widget
     * is configuration i here.
     */
    private ArrayList configurations = new ArrayList();
    private SelectionListener selectionListener;
    private MouseListener mouseListener;


    public LaunchDialog(Shell shell)
    {
        super(shell);
    }


    public boolean isCanceled()
    {
        return canceled;
    }


    public boolean isNewWindow()
    {
        return newWindow;
    }


    public ILaunchConfiguration getSelectedLaunchConfiguration()
    {
        return selectedConfiguration;
    }


    protected void configureShell(Shell newShell)
    {
        super.configureShell(newShell);
        newShell.setText("Invoke ZendeNo");
    }


    protected Control createDialogArea(Composite parent)
    {
        Composite comp = (Composite)super.createDialogArea(parent);

        label = new Label(comp, SWT.NONE);
        label.setText("Available launch configurations:");
        GridData gd = new GridData(GridData.BEGINNING);
            label.setLayoutData(gd);

        list = new List(comp, SWT.BORDER | SWT.V_SCROLL);
        gd = new GridData(GridData.FILL_BOTH);
            list.setLayoutData(gd);
        populateList(list);

        newWindowButton = new Button(comp, SWT.CHECK);
        newWindowButton.setText("Open in new window");
        gd = new GridData(GridData.BEGINNING);
            newWindowButton.setLayoutData(gd);
        return comp;
    }


    protected Control createContents(Composite parent)
    {
        // super.createContents builds the button bar, so the OK button exists only after this
        // call. The first updateButtonState then disables it while nothing is selected.
        Control c = super.createContents(parent);

        updateButtonState();
        selectionListener = new SelectionAdapter()
        {
            public void widgetSelected(SelectionEvent e)
            {
                updateButtonState();
            }
        };
        mouseListener = new MouseAdapter()
        {
            public void mouseDoubleClick(MouseEvent e)
            {
                // A double-click that leaves no item selected is ignored, so okPressed never
                // indexes configurations with -1.
                if(list.getSelectionIndex() > -1)
                    okPressed();
            }
        };
        list.addSelectionListener(selectionListener);
        list.addMouseListener(mouseListener);
        return c;
    }


    private void updateButtonState()
    {
        // Button id 0 is IDialogConstants.OK_ID, the dialog's OK button.
        getButton(0).setEnabled(list.getSelectionIndex() > -1);
    }


    private void populateList(List list)
    {
        ILaunchManager lm = DebugPlugin.getDefault().getLaunchManager();
        ILaunchConfiguration[] lcs = null;
        // Clearing first keeps the parallel list from holding entries left over from an earlier
        // call.
        configurations.clear();
        try
        {
            lcs = lm.getLaunchConfigurations();
        }
        catch(CoreException ex)
        {
            // If the configurations cannot be read, the list stays empty and the dialog still
            // opens, with OK disabled.
            ex.printStackTrace(System.err);
        }
        
        if(lcs != null)
        {
            for(int i=0; i<lcs.length; i++)
            {
                try
                {
                    // Configurations of other types are skipped, and a CoreException on one
                    // configuration skips only that one, keeping widget items and stored
                    // configurations in step.
                    if(!lcs[i].getType().getIdentifier().equals(IJavaLaunchConfigurationConstants.ID_JAVA_APPLICATION))
                        continue;
                    list.add(lcs[i].getName());
                    configurations.add(lcs[i]);
                }
                catch(CoreException ex)
                {
                    continue;
                }
            }
        }
    }


    protected void okPressed()
    {
        canceled = false;
        // The checkbox and selection are read before the widgets are disposed below, because they
        // cannot be queried afterwards.
        newWindow = newWindowButton.getSelection();
        selectedConfiguration = (ILaunchConfiguration)configurations.get(list.getSelectionIndex());
        // The listeners are detached and the widgets disposed here, before super.okPressed closes
        // the dialog.
        list.removeSelectionListener(selectionListener);
        list.removeMouseListener(mouseListener);
        label.dispose();
        list.dispose();
        newWindowButton.dispose();
        super.okPressed();
    }


    protected void cancelPressed()
    {
        canceled = true;
        super.cancelPressed();
    }
    
    
    protected Point getInitialSize()
    {
        // A fixed size of 300 by 300 pixels is used instead of a size computed from the contents.
        return new Point(300, 300);
    }
}
