/*
 * Secondary window showing a class's source and bytecode in two tabs below a history navigator.
 * showSource is the entry point: it stores the class path and source root, looks up the class file
 * and source location only when the class changes or no location is known, selects the requested
 * tab, reads the source into lines and hands location, class file and method on to the panels and
 * navigator. The panels read this state back through the getters. Closing via the menu only hides
 * the frame, while the window's close button hides and disposes it.
 */
package com.zendeno.frontend.viewer;

import com.welneria.framework.gui.FrameSettings;
import com.welneria.framework.gui.StyledMenu;
import com.welneria.framework.gui.StyledTabbedPane;
import com.welneria.framework.gui.SvgIcon;
import com.welneria.framework.util.ClassNames;
import com.zendeno.frontend.Dialogs;
import com.zendeno.frontend.FrontendApplication;
import com.zendeno.frontend.Messages;
import com.zendeno.frontend.windows.FrontendWindow;
import com.zendeno.frontend.windows.WindowBase;

import java.awt.BorderLayout;
import java.awt.Container;
import java.awt.event.ActionEvent;
import java.awt.event.InputEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.LinkedList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import javax.swing.AbstractAction;
import javax.swing.Icon;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JOptionPane;
import javax.swing.JTabbedPane;
import javax.swing.KeyStroke;
import javax.swing.WindowConstants;

import org.gjt.jclasslib.structures.ClassFile;

/**
 * Window containing the code and the classfile for a certain class
 */
public class SourceViewerFrame extends WindowBase {

    private static final Icon SOURCE_ICON_FALLBACK = FrontendWindow.CLOSE_ICON;
    private static final SvgIcon SOURCE_ICON = Dialogs.loadIcon("source.svg");

    /**
     * Static, so one config is shared by every viewer frame and clearCache empties it for all of
     * them.
     */
    private static FrameSettings.Config defaultConfig = new FrameSettings.Config();

    private FrontendWindow appFrame;

    private CloseAction closeAction;
    private HistoryNavigator navigator;
    private SourcePanel sourcePanel;
    private BytecodePanel bytecodePanel;
    private JTabbedPane tabbedPane;

    /**
     * Lines of the current source file; only replaced when a source location is found, and set to
     * an empty array after a read error.
     */
    private String[] sourceLines;

    private String className;
    private SourceLocation sourceLocation;
    private ClassFile classFile;
    private String sourcePath;
    private List<String> classPath;
    private String sourceRoot;

    public static void clearCache() {
        defaultConfig.clear();
    }

    public SourceViewerFrame(FrontendWindow parent) {
        appFrame = parent;
        // Order matters: the menu bar adds closeAction, and layoutContent places the navigator and
        // tabbed pane that createTabs creates.
        createCloseAction();
        createMenuBar();
        createTabs();
        layoutContent();
        registerWindowListener();
    }

    @Override protected boolean isSecondaryWindow() {
        return true;
    }

    @Override public FrameSettings.Config getDefaultCloseAction() {
        return defaultConfig;
    }

    @Override public SvgIcon getWindowIcon() {
        return SOURCE_ICON;
    }

    @Override public WindowBase getParentView() {
        return appFrame;
    }

    public String[] getSourceLines() {
        return sourceLines;
    }

    public ClassFile getClassFile() {
        return classFile;
    }

    public List<String> getClassPath() {
        return classPath;
    }

    public String getSourceRoot() {
        return sourceRoot;
    }

    public String getClassName() {
        return className;
    }

    public SourceLocation getSourceLocation() {
        return sourceLocation;
    }

    public BytecodePanel getBytecodePanel() {
        return bytecodePanel;
    }

    public SourcePanel getSourcePanel() {
        return sourcePanel;
    }

    public void showSource(String source, String className, String methodName, String methodSignature,
                           List<String> extraSourcePath, List<String> newClassPath, String newSourceRoot, boolean showBytecode) {
        this.classPath = newClassPath;
        this.sourceRoot = newSourceRoot;

        String topClassName = className;
        // For example "com.a.Outer$Inner" becomes "com.a.Outer": the source location and source
        // lines use the top-level class, while the class file lookup keeps the full name.
        int dollarPosition = className.indexOf('$');
        if ( dollarPosition > -1) {
            topClassName = className.substring(0, dollarPosition);
        }

        // When the same class is shown again with a known location, the lookup is skipped and the
        // earlier class file and source path are reused, even though the class path and source
        // root were just replaced.
        if ( !className.equals(this.className) || sourceLocation == null) {
            this.className = className;
            SourceLocation.SourceLookupResult lookupResult = SourceLocation.lookupClassFile(source, className, newClassPath, newSourceRoot, getFrame());
            // A failed lookup clears both values, so locate runs without a class file or source
            // path.
            if ( lookupResult != null) {
                classFile = lookupResult.getClassFile();
                sourcePath = lookupResult.getSourcePath();
            }
            else {
                classFile = null;
                sourcePath = null;
            }
            sourceLocation = SourceLocation.locate(source, topClassName, extraSourcePath, newClassPath, newSourceRoot, classFile, sourcePath);
        }

        String fileLabel = ClassNames.getLabel(source, className);

        if ( showBytecode) {
            tabbedPane.setSelectedComponent(bytecodePanel);
        }
        else {
            tabbedPane.setSelectedComponent(sourcePanel);
        }

        navigator.refresh();
        updateTitle(fileLabel);

        // Without a location, sourceLines keeps its previous value; a read error shows a dialog
        // and leaves an empty array.
        if ( sourceLocation != null) {
            try {
                sourceLines = readSourceLines(sourceLocation, source, topClassName);
            } catch (IOException e) {
                Dialogs.showMessage(getFrame(), Messages.getString("error.reading.source.file.alert"), Messages.getString("error.reading.source.file.message", new Object[]{sourceLocation.toString()}), JOptionPane.ERROR_MESSAGE);
                sourceLines = new String[0];
            }
        }

        sourcePanel.setSourceLocation(sourceLocation);
        // The bytecode panel is only updated while the frame is visible.
        if ( isVisible()) {
            bytecodePanel.showMethodInClassFile(classFile, methodName, methodSignature);
        }
        // Runs last, after the source panel and bytecode panel have the new location and class
        // file.
        navigator.selectMethod(methodName, methodSignature);
    }

    public void updateTitle(String fileLabel) {
        if ( sourceLocation == null) {
            // For example label "Foo" with location L gives "Foo (L) - " followed by the
            // application name; without a location the parenthesised part is left out.
            setTitle(fileLabel + " - " + FrontendApplication.APPLICATION_NAME);
        }
        else {
            setTitle(fileLabel + " (" + sourceLocation + ") - " + FrontendApplication.APPLICATION_NAME);
        }
    }

    @Override protected int getDefaultHeight() {
        // Default height, paired with the default width of 1000 below, for the base class's window
        // sizing.
        return 700;
    }

    @Override public String getViewName() {
        return null;
    }

    @Override public String getInternalName() {
        return "ViewerFrame";
    }

    @Override protected int getDefaultWidth() {
        return 1000;
    }

    public void createCloseAction() {
        closeAction = new CloseAction(Messages.getString("close.window.action"), SOURCE_ICON_FALLBACK);
    }

    public void createMenuBar() {
        JMenuBar menuBar = new JMenuBar();

        JMenu viewerMenu = new StyledMenu(Messages.getString("viewer.menu"));
        // Ctrl+W triggers closeAction, which hides the window without disposing it.
        viewerMenu.add(closeAction).setAccelerator(KeyStroke.getKeyStroke('W', InputEvent.CTRL_DOWN_MASK));
        menuBar.add(viewerMenu);

        menuBar.add(getWindowMenu());

        setMenuBar(menuBar);
    }

    public void createTabs() {
        navigator = new HistoryNavigator(this);
        sourcePanel = new SourcePanel(this);
        bytecodePanel = new BytecodePanel(this);

        tabbedPane = new StyledTabbedPane(JTabbedPane.BOTTOM);
        tabbedPane.addTab(Messages.getString("source.tab"), sourcePanel);
        tabbedPane.addTab(Messages.getString("bytecode.tab"), bytecodePanel);
    }

    public void layoutContent() {
        applyDefaultSettings();
        // DO_NOTHING_ON_CLOSE leaves closing entirely to the listener added by
        // registerWindowListener.
        setCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);
        setBounds(getPreferredBounds(false));

        Container windowContentContainer = getContainer();
        windowContentContainer.setLayout(new BorderLayout());

        windowContentContainer.add(navigator, BorderLayout.NORTH);
        windowContentContainer.add(tabbedPane, BorderLayout.CENTER);
    }

    private void registerWindowListener() {
        addWindowListener(new WindowAdapter() {
            @Override public void windowClosing(WindowEvent e) {
                // Closing through the window hides and then disposes the frame, unlike
                // closeAction, which only hides it.
                setVisible(false);
                dispose();
            }
        });
    }

    private String[] readSourceLines(SourceLocation sourceLocation, String source, String className) throws IOException {
        if ( sourceLocation.isArchive()) {
            // An IOException while opening the archive is not caught here and reaches the error
            // dialog in showSource; failures while finding or reading the entry are caught and,
            // like a missing entry, give an empty array.
            ZipFile zipFile = new ZipFile(sourceLocation.getArchive());
            try {
                ZipEntry zipEntry = SourceLocation.findEntry(zipFile, sourceLocation, source, className, sourcePath);
                if ( zipEntry != null) {
                    return readLines(zipFile.getInputStream(zipEntry));
                }
            } catch (IOException e) {
                zipFile.close();
            }
            return new String[0];
        }
        else {
            // try-with-resources closes the stream whether reading succeeds or throws, and the
            // exception still propagates to showSource.
            try (FileInputStream fileInputStream = new FileInputStream(sourceLocation.getFile())) {
                return readLines(fileInputStream);
            }
        }
    }

    private String[] readLines(InputStream inputStream) throws IOException {
        LinkedList<String> filesLines = new LinkedList<>();
        BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream));
        String line;
        while ((line = reader.readLine()) != null) {
            // readLine already strips line terminators; a single trailing \r or \n still present
            // is cut off as well.
            if ( line.endsWith("\r") || line.endsWith("\n")) {
                filesLines.add(line.substring(0, line.length() - 1));
            }
            else {
                filesLines.add(line);
            }
        }
        // Lines keep their file order; an empty stream gives an empty array.
        return filesLines.toArray(new String[0]);
    }

    private class CloseAction extends AbstractAction {

        final SourceViewerFrame viewer;

        public CloseAction(String name, Icon icon) {
            super(name, icon);
            viewer = SourceViewerFrame.this;
        }

        @Override public void actionPerformed(ActionEvent e) {
            // Compares itself with the frame's field; only that instance hides the window, and it
            // does not dispose it.
            if ( this == viewer.closeAction) {
                viewer.setVisible(false);
            }
        }
    }

}
