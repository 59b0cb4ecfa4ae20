/*
 * Hosts the profiler front-end frame in an IDE window, showing either a snapshot (picked in a
 * dialog or given as a file) or a live session. The snapshot paths open the window only when the
 * frame reports success, and then take the tab title from the frame. The session path opens the
 * window, starts the session in the frame, and then uses launch properties to tidy a setenv file
 * and restore a backed-up config file. Every successful path ends in markOpened, which the base
 * class needs before it allows closing.
 */
package com.zendeno.integrations.netbeans.bridge.windows;

import com.welneria.framework.io.FileUtil;
import com.zendeno.frontend.FrontendUtil;
import com.zendeno.frontend.FrontendFrame;
import com.zendeno.integrations.settings.ActivationSettings;
import com.zendeno.integrations.netbeans.ZendeNoModule;
import com.zendeno.session.Session;
import com.zendeno.session.ConfigStore;
import com.zendeno.frontend.window.BaseFrame;
import com.zendeno.integrations.netbeans.launch.ProfilingLauncher;

import java.awt.BorderLayout;
import java.awt.Frame;
import java.io.File;
import java.io.IOException;
import java.util.LinkedList;
import java.util.ListIterator;
import java.util.Properties;

import org.openide.util.HelpCtx;
import org.openide.windows.WindowManager;

public class ProfilingWindow extends ProfilerTopComponent
{
    private static final String ID_PREFIX = "netbeans_";

    private Properties settings;
    private String componentName;

    private Session session;
    private FrontendFrame controller;

    public ProfilingWindow()
    {
        // Default window for snapshots: empty settings, no name and no session, so buildUi and
        // open skip every session step.
        this(new Properties(), null, null);
    }

    public ProfilingWindow(Properties settings, String componentName, Session session)
    {
        this.settings = settings;
        this.componentName = componentName;
        this.session = session;
        buildUi();
    }

    public HelpCtx getHelpCtx()
    {
        return new HelpCtx(controller.getViewName());
    }

    private void buildUi()
    {
        setLayout(new BorderLayout());

        // The key is ID_PREFIX plus the component name, and putMemento is called only when a
        // session is given.
        final String persistentName = ID_PREFIX + componentName;
        if (session != null) {
            ConfigStore.getInstance().putMemento(session, persistentName);
        }
        controller = new FrontendFrame(false);

        add(controller.getMenuBarState(), BorderLayout.NORTH);
        add(controller.getSessionView(), BorderLayout.CENTER);
        add(controller.getStatusBar(), BorderLayout.SOUTH);

        // Without a name, the title is set later from the frame, in openFromDialog or openFile.
        if (componentName != null) setName(componentName);
        setIcon(FrontendUtil.icon16.getImage());
    }

    public void openFromDialog()
    {
        // If openSnapshot returns false, the window is neither opened nor marked opened.
        if (controller.openSnapshot()) {
            super.open();
            requestVisible();
            setName(controller.getTitle());
            markOpened();
        }
    }

    public void openFile(File file)
    {
        if (controller.openFile(file)) {
            super.open();
            requestVisible();
            setName(controller.getTitle());
            markOpened();
        }
    }

    @Override
    public void open()
    {
        // markOpened below runs even without a session, so a bare open still allows closing later.
        super.open();

        if (session != null) {
            requestVisible();

            // The frame starts the session: it connects to the profiled JVM (a local one is picked
            // in its attach dialog).
            controller.openSession(session);

            // Setenv cleanup and config restore run only after the session has been started in the
            // frame.
            applySetenvFile();
            restoreSunConfig();
        }

        markOpened();
    }

    private void applySetenvFile()
    {
        String setenvFileName = settings.getProperty("zendeno.setenvFile");
        // Without the setenv file property, nothing is changed.
        if (setenvFileName == null) return;

        File file = new File(setenvFileName);
        // When the delete flag is set, the whole file is removed; otherwise only the marked block
        // is cut out and the file is rewritten.
        if (settings.getProperty("zendeno.setenvFileDelete") != null) {
            file.delete();
        } else {
            ProfilingLauncher parentWindow = ZendeNoModule.getProfilingSessionHandler();
            LinkedList<String> programList = ActivationSettings.readLines(file, parentWindow);
            stripZendeNoBlock(programList);
            ActivationSettings.writeLines(programList, file, parentWindow);
        }
    }

    private void restoreSunConfig()
    {
        if (settings.getProperty("zendeno.restoreSunConfig") != null) {
            File sunConfigBackupFile = new File(settings.getProperty("zendeno.sunConfigBackupFile"));
            File sunConfigFile = new File(settings.getProperty("zendeno.sunConfigFile"));
            // The backup is copied over the config file only when both files exist; a failed copy
            // is skipped without notice.
            if (sunConfigFile.exists() && sunConfigBackupFile.exists()) {
                try {
                    FileUtil.copyFile(sunConfigBackupFile, sunConfigFile);
                } catch (IOException ignored) {
                }
            }
        }
    }

    private void stripZendeNoBlock(LinkedList<String> programList)
    {
        boolean inZendeNoBlock = false;
        for (ListIterator<String> iterator = programList.listIterator(); iterator.hasNext();) {
            String line = iterator.next();

            // Matches only when the marker is not at the start of the line (index greater than 0),
            // so a line beginning with "zendeno begin" does not open a block.
            if (line.indexOf("zendeno begin") > 0) {
                inZendeNoBlock = true;
            }

            // Removal is checked after the begin test and before the end test, so both marker
            // lines are removed too: from the lines a, "# zendeno begin", x, "# zendeno end", b,
            // only a and b remain.
            if (inZendeNoBlock) iterator.remove();

            if (line.indexOf("zendeno end") > 0) {
                inZendeNoBlock = false;
            }
        }
    }

    @Override
    protected BaseFrame getModel()
    {
        return controller;
    }

    protected String preferredID()
    {
        return "zendeno_profiling";
    }
}
