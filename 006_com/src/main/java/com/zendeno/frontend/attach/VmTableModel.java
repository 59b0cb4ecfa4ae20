/*
 * Table model for the JVM list that loads rows off the event thread and restores the view after
 * each update. refresh submits a ListLoadTask to the dialog's single-thread executor when none is
 * pending and waits up to 200 ms. listVms enumerates the local JVMs, adds service JVMs through
 * ServiceVmCollector if the toggle is selected, and filters the result by the session's show flags
 * into loadedVms. refresh then swaps that list in as rows, keeps the selected JVM by PID and the
 * scroll position, and shows a warning when nothing was found. clearRows resets loadedVms to null,
 * which refresh treats as not loaded yet.
 */
package com.zendeno.frontend.attach;

import com.welneria.framework.gui.SwingUtils;
import com.welneria.framework.gui.WaitDialogs;
import com.welneria.framework.platform.SystemUtil;
import com.jidesoft.grid.CellStyle;
import com.jidesoft.grid.StyleModel;
import com.jidesoft.swing.StyledLabelBuilder;
import com.zendeno.frontend.FrontendUtil;
import com.zendeno.frontend.elevation.AccessDeniedException;
import com.zendeno.frontend.elevation.HelperClient;
import com.zendeno.frontend.elevation.NoElevationException;
import com.zendeno.session.Session;
import com.sun.tools.attach.VirtualMachine;
import com.sun.tools.attach.VirtualMachineDescriptor;

import java.awt.Rectangle;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import javax.swing.JOptionPane;
import javax.swing.UIManager;
import javax.swing.table.AbstractTableModel;

class VmTableModel extends AbstractTableModel implements StyleModel {
    /**
     * rows is only ever reassigned in this class, never modified in place, so the immutable
     * EMPTY_LIST serves as its empty value.
     */
    private List rows = Collections.EMPTY_LIST;
    /**
     * A single style object serves every cell; getCellStyleAt resets it and returns it.
     */
    private CellStyle cellStyle = new CellStyle();

    /**
     * Written by ListLoadTask on the executor thread; null means no list has arrived since the
     * last clearRows.
     */
    List loadedVms;
    private Future loadTask;
    final AttachDialog owner;

    VmTableModel(AttachDialog owner) {
        this.owner = owner;
    }

    public List getRows() {
        return rows;
    }

    public void clearRows() {
        loadedVms = null;
        rows = Collections.EMPTY_LIST;
        fireTableDataChanged();

        // The searching overlay stays up until a refresh finds loadedVms non-null.
        owner.overlayPane.setOverlayVisible(true);
    }

    public void refresh() {
        // A new load starts only when no earlier one is pending, so timer ticks during a slow
        // listing do not pile up tasks.
        if (loadTask == null || loadTask.isDone()) {
            loadTask = owner.executor.submit (new ListLoadTask(this));

            try {
                // Waits briefly so that a fast listing shows up in this same call; a timeout or
                // failure is ignored, and the result is picked up by a later refresh, such as the
                // next timer tick one second later.
                loadTask.get (200, TimeUnit.MILLISECONDS);
            } catch (Exception ex) {
            }
        }

        List newRows;
        // Until a load finishes, the table shows no rows and the overlay stays visible.
        if (loadedVms == null) {
            newRows = Collections.EMPTY_LIST;
        } else {
            newRows = loadedVms;
            owner.overlayPane.setOverlayVisible(false);
        }

        // Looked up before rows is replaced, because findSelectedVm reads the current selection
        // through the old rows.
        JvmAttachTarget selectedVm = findSelectedIn(newRows);

        // keep the scroll position when data changes
        Rectangle oldViewRect = owner.tableScrollPane.getViewport().getViewRect();

        rows = newRows;

        // Without loaded data no change event is fired, and the selection and warning stay as they
        // are.
        if (loadedVms != null) {
            fireTableDataChanged();

            if (selectedVm != null) {
                // indexOf gives the model index in the new rows, and getSortedRowAt turns it into
                // the view index that the selection model uses.
                int newIndex = rows.indexOf (selectedVm);
                newIndex = owner.table.getSortedRowAt (newIndex);
                owner.table.getSelectionModel().setSelectionInterval (newIndex, newIndex);
            } else {
                owner.table.clearSelection();
            }

            // Restores the viewport saved before the data change, so periodic refreshes do not
            // jump the scroll position.
            owner.tableScrollPane.scrollRectToVisible(oldViewRect);

            // The warning needs all states shown, so that an empty list cannot be caused by the
            // state filter.
            if (owner.allStatesShown() && loadedVms.size() == 0) {
                StringBuilder text = new StringBuilder();
                text.append(SwingUtils.htmlDivWithWidth(600));
                text.append("No running JVMs have been detected that are running as the current user. ");
                text.append("If you think that this is incorrect, please perform the following trouble-shooting steps:");
                text.append("<ol><li>Close ZendeNo</li>");
                text.append("<li>Open the folder <b>");
                text.append(getPerfDataPath());
                text.append("</li>");
                text.append("<li>Check if the folder is empty. If yes, its file rights may be incorrect. In that case delete the " +
                        "folder ");
                text.append("and restart the JVM that you would like to profile, then restart ZendeNo and try again.</li>");
                text.append("</ol>");
                text.append("<div></html>");

                // The colon is escaped with a backslash so it stays part of the bold text instead
                // of acting as the style separator.
                StyledLabelBuilder.setStyledText(owner.warningLabel, "{Warning\\::b} attach functionality may be broken on your " +
                        "system");
                owner.warningLabel.setVisible(true);
                owner.hintPanel.setTooltip(text.toString());
                owner.hintPanel.setVisible(true);
            } else {
                owner.warningLabel.setVisible(false);
                owner.hintPanel.setVisible(false);
            }
        }
    }

    /**
     * Builds the per-user hsperfdata directory path: with java.io.tmpdir "/tmp" and USER "dev" the
     * result is "/tmp/hsperfdata_dev"; on Windows the USERNAME variable is used.
     */
    private String getPerfDataPath() {
        StringBuilder dataPath = new StringBuilder();
        dataPath.append(System.getProperty("java.io.tmpdir"));
        dataPath.append(File.separator);
        dataPath.append("hsperfdata_");
        dataPath.append(System.getenv(SystemUtil.isWindows() ? "USERNAME" : "USER"));

        return dataPath.toString();
    }

    final List listVms() {
        List vms = VirtualMachine.list();
        List result = new ArrayList();

        for (Iterator iterator = vms.iterator(); iterator.hasNext();) {
            VirtualMachineDescriptor vm = (VirtualMachineDescriptor) iterator.next();

            try {
                // A descriptor that throws IOException while being turned into a JvmAttachTarget
                // is left out of the list.
                result.add(JvmAttachTarget.forDescriptor(vm));
            } catch (IOException ignore) {
            }
        }

        // The lock lets one thread at a time collect service JVMs, and attaching skips a new
        // collection while one runs under the wait dialog.
        synchronized(owner.lock) {
            if (owner.showServicesToggle.isSelected() && ! owner.attaching) {
                Callable task = new ServiceVmCollector(this, result);

                try {
                    if (HelperClient.hasInstance()) {
                        // helper is already running - no need to display waiting dialog
                        task.call();
                    } else {
                        // Set before the wait dialog runs and reset in finally, so a failed
                        // collection does not leave it set.
                        owner.attaching = true;
                        WaitDialogs.runWaiting(task, "Please wait ...", owner);
                    }
                } catch (NoElevationException ignore) {
                    // NoElevationException turns the toggle off without a message; the other
                    // failures show an error and also turn it off, so later loads list only the
                    // local JVMs.
                    owner.showServicesToggle.setSelected(false);
                } catch (AccessDeniedException ex) {
                    String message = "Could not start service helper. You would have to run ZendeNo as Administrator.";
                    FrontendUtil.showMessage(owner, message, JOptionPane.ERROR_MESSAGE);

                    owner.showServicesToggle.setSelected(false);
                } catch (Exception ex) {
                    ex.printStackTrace();

                    String message = "An error occurred while connecting to the service helper";
                    FrontendUtil.showMessage(owner, message, JOptionPane.ERROR_MESSAGE);

                    owner.showServicesToggle.setSelected(false);
                } finally {
                    owner.attaching = false;
                }
            }
        }

        // The state filter applies to local and service JVMs alike.
        return filterByState(result);
    }

    /**
     * Skips processes marked to ignore, then keeps a JVM if its category is shown. busy means a
     * GUI is connected or the JVM runs offline. Example: a busy, loaded JVM with only Profiled
     * checked is hidden, while an unloaded JVM is shown whenever Not profiled is checked, even if
     * it is busy.
     */
    private List filterByState(List candidates) {
        Session config = owner.session.getSession2();

        boolean showNotProfiled = config.isShowUnprofiledJvms();
        boolean showProfiled = config.isShowProfiledJvms();
        boolean showBusy = config.isShowBusyJvms();

        List filtered = new ArrayList();

        for (Iterator iterator = candidates.iterator(); iterator.hasNext();) {
            JvmAttachTarget vm = (JvmAttachTarget) iterator.next();

            if (vm.shouldIgnoreProcess()) {
                continue;
            }

            boolean busy = vm.isGuiConnected() || vm.isOffline();
            boolean profiled = vm.isLoaded();
            boolean show = (busy && showBusy) || (! busy && profiled && showProfiled) || (! profiled && showNotProfiled);

            if (show) {
                filtered.add(vm);
            }
        }

        return filtered;
    }

    /**
     * Matches by PID rather than by object identity; returns null when nothing is selected or the
     * selected PID is not in the new list.
     */
    private JvmAttachTarget findSelectedIn(List rows) {
        JvmAttachTarget selection = owner.findSelectedVm();
        if (selection == null) {
            return null;
        }

        JvmAttachTarget newSelection = null;
        for (Iterator iterator = rows.iterator(); iterator.hasNext();) {
            JvmAttachTarget vm = (JvmAttachTarget) iterator.next();
            if (vm.getPid().equals(selection.getPid())) {
                newSelection = vm;
                break;
            }
        }

        return newSelection;
    }

    @Override
    public int getRowCount() {
        return rows.size();
    }

    @Override
    public int getColumnCount() {
        return 2;
    }

    @Override
    public String getColumnName(int i) {
        switch (i) {
        case 0: return "ID";
        case 1: return "Process Name";
        // Only two columns exist; any other index throws with the index as its message.
        default: throw new RuntimeException(String.valueOf(i));
        }
    }

    @Override
    public Object getValueAt(int row, int column) {
        JvmAttachTarget vm = (JvmAttachTarget) rows.get(row);
        switch (column) {
        case 0: return vm.getPid();
        case 1: return vm.getDisplayName();
        default: throw new RuntimeException(String.valueOf(column));
        }
    }

    /**
     * The returned object is shared across calls, so it is reset first and stays valid only until
     * the next call. Background precedence is GUI connected (red), then offline (gray), then agent
     * loaded (green); an unloaded JVM keeps the default.
     */
    public CellStyle getCellStyleAt(int row, int column) {
        JvmAttachTarget vm = (JvmAttachTarget) rows.get(row);

        cellStyle.setForeground(null);
        cellStyle.setBackground(null);

        // Process names shown as "<unknown>" in column 1 get the disabled label color.
        if (column == 1 && vm.getDisplayName().equals("<unknown>")) {
            cellStyle.setForeground(UIManager.getColor("Label.disabledForeground"));
        }

        if (vm.isGuiConnected()) {
            cellStyle.setBackground(AttachDialog.lightRed);
        } else if (vm.isOffline()) {
            cellStyle.setBackground(AttachDialog.lightGray);
        } else if (vm.isLoaded()) {
            cellStyle.setBackground(AttachDialog.lightGreen);
        }

        return cellStyle;
    }

    public boolean isCellStyleOn() {
        return true;
    }
}
