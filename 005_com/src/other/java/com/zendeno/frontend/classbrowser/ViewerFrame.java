/*
 * Shows one class at a time in a window, with a class tree header above tabs for source text and
 * bytecode. The constructor builds actions, the menu, the panels and the layout in that order.
 * show() then loads the class file and source location through ClassLocator, reads the source into
 * lines and passes the results to the panels. The loaded class data, location and source lines
 * stay in fields between calls, and the panels read them back through the getters. All viewer
 * frames share one static cascade state, which resetSettings clears.
 */
package com.zendeno.frontend.classbrowser;

import com.welneria.framework.gui.BaseFrame;
import com.welneria.framework.gui.IconUtils;
import com.welneria.framework.gui.Settings;
import com.welneria.framework.gui.ShortcutMenu;
import com.welneria.framework.listener.ClassFinder;
import com.zendeno.frontend.DialogUtil;
import com.zendeno.frontend.FrontendApplication;
import com.zendeno.frontend.FrontendMessages;
import com.zendeno.frontend.menu.ActiveViewHolder;
import com.zendeno.frontend.menu.WindowHolder;

import java.awt.BorderLayout;
import java.awt.Container;
import java.awt.Image;
import java.awt.event.ActionEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import javax.swing.AbstractAction;
import javax.swing.Icon;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JTabbedPane;
import javax.swing.KeyStroke;

import org.gjt.jclasslib.structures.ClassFile;

public class ViewerFrame extends WindowHolder {
   private static final Icon closeIcon;
   private static final Icon sourceIcon16;
   private static final Icon sourceIcon32;
   /**
    * Shared by every ViewerFrame and returned as the frame style, so resetSettings affects all
    * open and future viewers.
    */
   private static BaseFrame.CascadeState cascadeState;
   private static final int HEIGHT = 700;
   private static final int WIDTH = 1000;
   private ActiveViewHolder parentWindow;
   private ViewerFrame.CloseAction closeAction;
   private ClassTreePanel header;
   private SourceViewPanel sourcePanel;
   private ClassFileBrowserPanel bytecodePanel;
   private JTabbedPane tabs;
   /**
    * Lines of the current source file. They are replaced only when show() finds a location, and
    * they are an empty array after a read error.
    */
   private String[] sourceLines;
   private String className;
   private ClassLocator location;
   private ClassFile classFile;
   /**
    * Source path reported by the last ClassLocator load, or null when loading failed. It is passed
    * on when looking up the source file and the zip entry inside an archive.
    */
   private String jarPath;
   private List<String> classpath;
   private String sourcePath;

   public static void resetSettings() {
      cascadeState.reset();
   }

   public ViewerFrame(ActiveViewHolder parent) {
      this.parentWindow = parent;
      // Order matters: the menu bar adds closeAction, and layoutComponents places the header and
      // tabs that createPanels builds.
      this.createActions();
      this.createMenuBar();
      this.createPanels();
      this.layoutComponents();
      this.addCloseListener();
   }

   @Override
   protected boolean isUndecorated() {
      return true;
   }

   @Override
   public BaseFrame.CascadeState getFrameStyle() {
      return cascadeState;
   }

   @Override
   public Icon getIcon() {
      return sourceIcon16;
   }

   @Override
   public List<? extends Image> getIconList() {
      return Arrays.asList(IconUtils.toImage(sourceIcon16), IconUtils.toImage(sourceIcon32));
   }

   @Override
   public WindowHolder getParentWindow() {
      return this.parentWindow;
   }

   public String[] getSourceLines() {
      return this.sourceLines;
   }

   public ClassFile getClassFile() {
      return this.classFile;
   }

   public List<String> getClasspath() {
      return this.classpath;
   }

   public String getSourcePath() {
      return this.sourcePath;
   }

   public String getClassName() {
      return this.className;
   }

   public ClassLocator getLocation() {
      return this.location;
   }

   public ClassFileBrowserPanel getBytecodePanel() {
      return this.bytecodePanel;
   }

   public SourceViewPanel getSourcePanel() {
      return this.sourcePanel;
   }

   public void show(String packageName, String className, String methodName, String methodSignature, List<String> sourcePaths, List<String> classpath, String sourcePath, boolean showBytecode) {
      this.classpath = classpath;
      this.sourcePath = sourcePath;
      String outerName = className;
      // source files are looked up by the top-level class, so cut off the part after '$'
      int innercls = className.indexOf(36);
      if (innercls > -1) {
         // For example, "Outer$Inner" becomes "Outer"; a name without '$' is kept whole.
         outerName = className.substring(0, innercls);
      }

      // The class is reloaded only when the class name differs from the last one shown or no
      // location was found. A repeat call for the same name reuses classFile, jarPath and
      // location.
      if (!className.equals(this.className) || this.location == null) {
         this.className = className;
         // A null load result clears both classFile and jarPath, and the source search below still
         // runs with those nulls.
         ClassLocator.LoadedClass loaded = ClassLocator.loadClassResult(packageName, className, classpath, sourcePath, this.getFrame());
         if (loaded != null) {
            this.classFile = loaded.getClassFile();
            this.jarPath = loaded.getSourcePath();
         } else {
            this.classFile = null;
            this.jarPath = null;
         }

         this.location = ClassLocator.findSourceFile(packageName, outerName, sourcePaths, classpath, sourcePath, this.classFile, this.jarPath);
      }

      // The joined package and class name is used only for the window title.
      String completeName = ClassFinder.joinName(packageName, className);
      if (showBytecode) {
         this.tabs.setSelectedComponent(this.bytecodePanel);
      } else {
         this.tabs.setSelectedComponent(this.sourcePanel);
      }

      this.header.clearTree();
      this.updateTitle(completeName);
      // Source lines are read only when a location exists. A read failure is reported in a dialog
      // and leaves an empty array.
      if (this.location != null) {
         try {
            this.sourceLines = this.readSourceLines(this.location, packageName, outerName);
         } catch (IOException e) {
            DialogUtil.showMessage(this.getFrame(), FrontendMessages.getMessage("error.reading.source.file.alert"), FrontendMessages.getMessage("error.reading.source.file.message", new Object[]{this.location.toString()}), 0);
            this.sourceLines = new String[0];
         }
      }

      // The source panel receives the location even when it is null.
      this.sourcePanel.showClass(this.location);
      // The bytecode panel is refreshed only while the frame is visible; otherwise its content is
      // left unchanged.
      if (this.isVisible()) {
         this.bytecodePanel.showClassFile(this.classFile, methodName, methodSignature);
      }

      this.header.showMethod(methodName, methodSignature);
   }

   /**
    * Example: name "a.B" with location L gives "a.B (L) - " followed by the product name; without
    * a location the parenthesised part is dropped.
    */
   public void updateTitle(String fqn) {
      if (this.location == null) {
         this.setTitle(fqn + " - " + FrontendApplication.PRODUCT_NAME);
      } else {
         this.setTitle(fqn + " (" + this.location + ") - " + FrontendApplication.PRODUCT_NAME);
      }

   }

   @Override
   protected int getDefaultHeight() {
      return 700;
   }

   @Override
   public String getDisplayName() {
      return null;
   }

   @Override
   public String getWindowName() {
      return "ViewerFrame";
   }

   @Override
   protected int getDefaultWidth() {
      return 1000;
   }

   public void createActions() {
      // The frame keeps this instance so CloseAction can recognise itself in actionPerformed.
      this.closeAction = this.new CloseAction(FrontendMessages.getMessage("close.window.action"), closeIcon);
   }

   public void createMenuBar() {
      JMenuBar menuBar = new JMenuBar();
      JMenu viewerMenu = new ShortcutMenu(FrontendMessages.getMessage("viewer.menu"));
      // The viewer menu holds only the close action, bound to a keyboard accelerator.
      viewerMenu.add(this.closeAction).setAccelerator(KeyStroke.getKeyStroke(87, 128));
      menuBar.add(viewerMenu);
      menuBar.add(this.getState());
      this.setMenuBar(menuBar);
   }

   public void createPanels() {
      this.header = new ClassTreePanel(this);
      this.sourcePanel = new SourceViewPanel(this);
      this.bytecodePanel = new ClassFileBrowserPanel(this);
      this.tabs = new Settings(3);
      this.tabs.addTab(FrontendMessages.getMessage("source.tab"), this.sourcePanel);
      this.tabs.addTab(FrontendMessages.getMessage("bytecode.tab"), this.bytecodePanel);
   }

   public void layoutComponents() {
      this.applyIcons();
      this.setDefaultCloseOperation(0);
      this.setBounds(this.getRestoredBounds(false));
      Container contentPane = this.getContentContainer();
      contentPane.setLayout(new BorderLayout());
      contentPane.add(this.header, "North");
      contentPane.add(this.tabs, "Center");
   }

   private void addCloseListener() {
      // Closing the window marks it as not shown before disposing it, so the holder's shown state
      // is updated first.
      this.addWindowListener(new WindowAdapter() {
         @Override
         public void windowClosing(WindowEvent e) {
            ViewerFrame.this.setShown(false);
            ViewerFrame.this.dispose();
         }
      });
   }

   /**
    * Reads the source for a location, either from an entry inside an archive or from a plain file.
    * A missing archive entry, or an IOException while looking up or reading the entry, yields an
    * empty array. Errors opening the archive and any error on a plain file propagate to show().
    */
   private String[] readSourceLines(ClassLocator location, String packageName, String topLevelClassName) throws IOException {
      String[] lines;
      if (location.isArchive()) {
         ZipFile jarFile = new ZipFile(location.getClassPath());

         try {
            ZipEntry zipEntry = ClassLocator.findZipEntry(jarFile, location, packageName, topLevelClassName, this.jarPath);
            if (zipEntry != null) {
               lines = this.readLines(jarFile.getInputStream(zipEntry));
            } else {
               lines = new String[0];
            }

            return lines;
         } catch (IOException e) {
            return new String[0];
         } finally {
            // The archive is closed on every path, including after a swallowed read error.
            jarFile.close();
         }
      } else {
         // The caller's catch in show() handles failures here by showing a dialog.
         FileInputStream in = new FileInputStream(location.getFile());

         String[] result;
         try {
            lines = this.readLines(in);
            result = lines;
         } finally {
            in.close();
         }

         return result;
      }
   }

   /**
    * Decodes with the platform default charset and returns lines in file order; empty input gives
    * a zero-length array. The reader is not closed here, because the caller closes the underlying
    * stream.
    */
   private String[] readLines(InputStream in) throws IOException {
      LinkedList<String> lineList = new LinkedList();
      BufferedReader reader = new BufferedReader(new InputStreamReader(in));

      String line;
      while((line = reader.readLine()) != null) {
         if (line.endsWith("\r") || line.endsWith("\n")) {
            line = line.substring(0, line.length() - 1);
         }

         lineList.add(line);
      }

      return (String[])lineList.toArray(new String[0]);
   }

   static {
      // Icons and the cascade state are created once for the class and shared by all frames.
      closeIcon = ActiveViewHolder.CLOSE_ICON;
      sourceIcon16 = DialogUtil.loadIcon("source_16.png");
      sourceIcon32 = DialogUtil.loadIcon("source_32.png");
      cascadeState = new BaseFrame.CascadeState();
   }

   /**
    * Menu action that hides the frame without disposing it, unlike closing the window.
    */
   private class CloseAction extends AbstractAction {
      public CloseAction(String name, Icon icon) {
         super(name, icon);
      }

      @Override
      public void actionPerformed(ActionEvent e) {
         // Only the instance stored as the frame's closeAction hides the window.
         if (this == ViewerFrame.this.closeAction) {
            ViewerFrame.this.setShown(false);
         }

      }
   }
}
