/*
 * Shows one top-level class in a window with a Source tab and a Bytecode tab. showClass finds
 * where the class's source lives with findClassPathEntry, which turns each source-path string into
 * a ClassPathEntry: either a directory, or a zip/jar archive with an optional inner prefix after
 * '!'. It then loads the class file from the class path. The entry, the class file and the class
 * name are cached in fields until a different class name is requested. The source lines are read
 * into sourceLines, and the getters expose this cached state to the two panels, which receive the
 * viewer in their constructors.
 */
package com.zendeno.frontend.browser;

import com.zendeno.frontend.GuiHelper;
import com.zendeno.frontend.FrontendUtil;
import com.app.ui.CascadeFrame;
import com.app.ui.ShortcutMenu;
import com.zendeno.frontend.FrontendApplication;
import com.zendeno.frontend.GraphModel;
import com.zendeno.frontend.SessionWindow;

import java.awt.BorderLayout;
import java.awt.Container;
import java.awt.Image;
import java.awt.event.ActionEvent;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.BufferedReader;
import java.io.File;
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
import javax.swing.ImageIcon;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JOptionPane;
import javax.swing.JTabbedPane;
import javax.swing.KeyStroke;
import javax.swing.WindowConstants;

import org.gjt.jclasslib.io.ClassFileReader;
import org.gjt.jclasslib.structures.ClassFile;
import org.gjt.jclasslib.structures.InvalidByteCodeException;

public class ClassViewer extends SessionWindow
{
	/**
	 * Help key shared by the Help menu action and the help key binding that initLayout installs on
	 * the root pane.
	 */
	private static final String VIEW_KEY = "zendeno.views.classViewer";
	
	private static final Icon closeIcon = GraphModel.CLOSE_ICON;
	private static final ImageIcon sourceIcon16 = FrontendUtil.loadImage("source_16.png");
	private static final ImageIcon sourceIcon32 = FrontendUtil.loadImage("source_32.png");

	/**
	 * Static, so every ClassViewer returns the same cascade state from getDescriptor.
	 */
	private static CascadeFrame.CascadeState descriptor = new CascadeFrame.CascadeState();
	
	/**
	 * Tries an exact path match in every source entry first, and falls back to the nested search
	 * only if that fails. For package "a.b" and name "C", the exact pass looks for a/b/C.java. The
	 * nested pass also tries b/C.java and then C.java under each directory. Archives are checked
	 * the same way in both passes. Returns null if neither pass finds the file.
	 */
	public static ClassPathEntry findClassPathEntry(String packageName, String topLevelName,
	                                                List<String> sourcePath)
	{
		ClassPathEntry entry = findEntry(packageName, topLevelName, sourcePath, false);
		if (entry == null)
			entry = findEntry(packageName, topLevelName, sourcePath, true);
		
		return entry;
	}

	/**
	 * Walks sourcePath in order and returns the first entry that holds the file. A fresh
	 * ClassPathEntry is parsed for every string, so results never share state.
	 */
	private static ClassPathEntry findEntry(String packageName, String topLevelName,
	                                        List<String> sourcePath, boolean nested)
	{
		String subPath = packageName.replace('.', File.separatorChar) + File.separator +
			topLevelName + ".java";
		
		for (String sourceEntry : sourcePath)
		{
			ClassPathEntry candidate = parseClassPathEntry(sourceEntry);
			
			File dir = new File(candidate.getPath());
			if (dir.isDirectory())
			{
				String candidatePath = subPath;
				while (candidatePath != null)
				{
					File candidateFile = new File(dir, candidatePath);
					if (candidateFile.exists())
					{
						// Only directory hits record the file; readSourceLines opens this file for
						// non-archive entries.
						ClassPathEntry.setFile(candidate, candidateFile);
						return candidate;
					}
					// In the exact pass each directory gets a single attempt.
					if (!nested)
						break;
					
					// retry with the leading directory removed
					int slash = candidatePath.indexOf(File.separatorChar);
					// Strips one leading directory per round: "a/b/C.java" becomes "b/C.java",
					// then "C.java", then null, which ends the loop. A separator at index 0 also
					// ends it.
					if (slash > 0)
						candidatePath = candidatePath.substring(slash + 1);
					else
						candidatePath = null;
				}
			}
			else if (candidate.isArchive())
			{
				try
				{
					// The archive is opened by its outer path only. The entry name always uses '/'
					// and starts with the inner prefix, so prefix "src/", package "a.b" and name
					// "C" give "src/a/b/C.java". An IOException is printed, and the search goes on
					// with the next source entry.
					ZipFile zip = new ZipFile(dir);
					ZipEntry entry = zip.getEntry(candidate.getEntryPrefix() +
					                              packageName.replace('.', '/') +
					                              (packageName.length() == 0 ? "" : "/") +
					                              topLevelName + ".java");
					zip.close();
					if (entry != null)
						return candidate;
				}
				catch (IOException e)
				{
					e.printStackTrace();
				}
			}
		}

		return null;
	}
	
	/**
	 * Splits a "archive!inner" string case-insensitively but keeps the original casing.
	 * "lib/Src.ZIP!java" gives path "lib/Src.ZIP", prefix "java/" and archive true. Without a '!',
	 * the prefix is empty and the archive flag comes from the extension alone. A marker at index 0
	 * is not split.
	 */
	private static ClassPathEntry parseClassPathEntry(String path)
	{
		String lower = path.toLowerCase();
		String entryPrefix;
		
		int index = lower.indexOf(".zip!");
		if (index < 0)
			index = lower.indexOf(".jar!");
		
		if (index > 0)
		{
			// index + 5 skips the four-character extension and the '!'; index + 4 keeps the
			// extension in the path.
			entryPrefix = path.substring(index + 5) + "/";
			path = path.substring(0, index + 4);
			lower = path.toLowerCase();
		}
		else
			entryPrefix = "";
		
		boolean archive = lower.endsWith(".zip") || lower.endsWith(".jar");

		return new ClassPathEntry(path, entryPrefix, archive);
	}
	
	private static final int DEFAULT_WIDTH = 600, DEFAULT_HEIGHT = 800;
	
	/**
	 * A resolved source location: the outer path, an inner prefix ending in '/' (or empty), the
	 * archive flag, and the matched file, which is set only for directory hits.
	 */
	public static class ClassPathEntry extends Object
	{
		private String path, entryPrefix;
		private boolean archive;
		private File file;
		
		private ClassPathEntry(String path, String entryPrefix, boolean archive)
		{
			this.path = path;
			this.entryPrefix = entryPrefix;
			this.archive = archive;
		}

		public File getFile()
		{
			return file;
		}

		public String getPath()
		{
			return path;
		}
		
		public String getEntryPrefix()
		{
			return entryPrefix;
		}

		public boolean isArchive()
		{
			return archive;
		}

		public String toString()
		{
			return path;
		}

		/**
		 * Static, package-level setter used by findEntry; returns the file it stored.
		 */
		static File setFile(ClassPathEntry entry, File file)
		{
			entry.file = file;
			return file;
		}
	}

	/**
	 * One class serves both menu actions, telling them apart by identity against the closeAction
	 * and helpAction fields.
	 */
	private class ViewerAction extends AbstractAction
	{
		public ViewerAction(String text)
		{
			super(text);
		}

		public ViewerAction(String text, Icon icon)
		{
			super(text, icon);
		}
		
		public void actionPerformed(ActionEvent event)
		{
			// Close only hides the window, so the cached class stays for the next showClass call.
			if (this == closeAction)
				setVisible(false);
			else if (this == helpAction)
				FrontendUtil.showHelp(VIEW_KEY);
		}
	}
	
	private GraphModel frontend;
	private ViewerAction closeAction, helpAction;
	private MethodSourcePanel sourcePanel;
	private ClassFileBrowserPanel bytecodePanel;
	private JTabbedPane tabbedPane;
	private String[] sourceLines;
	private String className;
	private ClassPathEntry classPathEntry;
	private ClassFile classFile;
	
	/**
	 * Order matters: the menu bar adds the actions, and initLayout adds the tabbed pane that
	 * createTabs builds.
	 */
	public ClassViewer(GraphModel frontend)
	{
		this.frontend = frontend;
		createActions();
		createMenuBar();
		createTabs();
		initLayout();
		registerCloseHandler();
	}

	public CascadeFrame.CascadeState getDescriptor()
	{
		return descriptor;
	}

	public Icon getIcon()
	{
		return sourceIcon16;
	}

	public List<? extends Image> getWindowIcons()
	{
		return Arrays.asList(sourceIcon16.getImage(), sourceIcon32.getImage());
	}

	protected boolean isSingleInstance()
	{
		return true;
	}

	public SessionWindow getFrontend()
	{
		return frontend;
	}
	
	public String[] getSourceLines()
	{
		return sourceLines;
	}
	
	public ClassFile getClassFile()
	{
		return classFile;
	}
	
	public String getClassName()
	{
		return className;
	}
	
	public ClassPathEntry getClassPathEntry()
	{
		return classPathEntry;
	}
	
	public ClassFileBrowserPanel getBytecodePanel()
	{
		return bytecodePanel;
	}
	
	public MethodSourcePanel getSourcePanel()
	{
		return sourcePanel;
	}

	/**
	 * A '$' suffix is cut off for the source lookup only. "Outer$Inner" searches Outer.java, but
	 * the class file is read for "Outer$Inner". A missing entry is looked up again on every call,
	 * while a found one is reused as long as the same name is requested.
	 */
	public void showClass(String packageName, String topLevelName, String methodName,
	                      String methodDescriptor, List<String> sourcePath,
	                      List<String> classPath, boolean showBytecode)
	{
		String searchName = topLevelName;
		int pos = topLevelName.indexOf('$');
		if (pos > -1)
			searchName = topLevelName.substring(0, pos);
		
		// Compares the full name including the '$' part, so moving between nested classes of one
		// outer class resolves the source and class file again.
		if (!topLevelName.equals(className) || classPathEntry == null)
		{
			className = topLevelName;
			classPathEntry = ClassViewer.findClassPathEntry(packageName, searchName, sourcePath);
			classFile = readClassFile(packageName, topLevelName, classPath);
		}
		
		String qualifiedName = packageName + (packageName.length() > 0 ? "." : "") + topLevelName;

		if (showBytecode)
			tabbedPane.setSelectedComponent(bytecodePanel);
		else
			tabbedPane.setSelectedComponent(sourcePanel);

		// With no source location the title omits the location in parentheses, and sourceLines is
		// not reassigned.
		ClassPathEntry entry = getClassPathEntry();
		if (entry == null)
		{
			setTitle(qualifiedName + " - " + FrontendApplication.WINDOW_TITLE);
			getSourcePanel().showMethod(methodName, methodDescriptor);
		}
		else
		{
			setTitle(qualifiedName + " (" + entry.toString() + ") - " +
			    FrontendApplication.WINDOW_TITLE);
			// A read failure shows an error dialog and returns early, so the bytecode panel is not
			// moved to the method.
			try
			{
				sourceLines = readSourceLines(entry, packageName, searchName);
				getSourcePanel().showMethod(methodName, methodDescriptor);
			}
			catch (IOException exc)
			{
				FrontendUtil.showMessage(getFrame(),
				  "An error occurred while reading\n" + entry.toString(),
				  JOptionPane.ERROR_MESSAGE);
				return;
			}
		}
		
		// The bytecode panel is only pointed at the method while the window is visible.
		if (isVisible())
			bytecodePanel.displayMethod(methodName, methodDescriptor);
	}
	
	protected int getDefaultWidth()
	{
		return DEFAULT_WIDTH;
	}

	public String getHelpTopic()
	{
		return null;
	}

	protected int getDefaultHeight()
	{
		return DEFAULT_HEIGHT;
	}
	
	public void createActions()
	{
		helpAction = new ViewerAction("Help", GuiHelper.emptyIcon);
		closeAction = new ViewerAction("Close window", closeIcon);
	}
	
	public void createMenuBar()
	{
		JMenuBar bar = new JMenuBar();
		
		JMenu menu = new ShortcutMenu("Viewer");
		// Ctrl+W closes the viewer; F1 below has no modifier.
		menu.add(closeAction).setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_W, InputEvent.CTRL_MASK));

		JMenu menu2 = new ShortcutMenu("Help");
		menu2.add(helpAction).setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_F1, 0));

		bar.add(menu);
		bar.add(getWindowMenu());
		bar.add(menu2);
		setJMenuBar(bar);
	}
	
	/**
	 * Tab order is Source, then Bytecode; showClass selects one of the two by component.
	 */
	public void createTabs()
	{
		sourcePanel = new MethodSourcePanel(this);
		bytecodePanel = new ClassFileBrowserPanel(this);
		tabbedPane = new JTabbedPane(JTabbedPane.BOTTOM);
		tabbedPane.addTab("Source", sourcePanel);
		tabbedPane.addTab("Bytecode", bytecodePanel);
	}

	public void initLayout()
	{
		createFrame();
		// Hiding instead of disposing keeps this single-instance viewer and its cached class
		// alive.
		setDefaultCloseOperation(WindowConstants.HIDE_ON_CLOSE);
		setFrameBounds(getInitialBounds(false));
		
		Container container = getContentPane();
		container.setLayout(new BorderLayout());
		container.add(tabbedPane, BorderLayout.CENTER);
		
		FrontendUtil.enableHelpKey(getRootPane(), VIEW_KEY);
	}

	/**
	 * The handler is registered on the frontend, not on this viewer: when the frontend's window is
	 * closed, this viewer is hidden and disposed with it.
	 */
	private void registerCloseHandler()
	{
		frontend.setWindowClosingHandler(new WindowAdapter()
		{
			public void windowClosed(WindowEvent event)
			{
				setVisible(false);
				dispose();
			}
		});
	}
	
	/**
	 * For archives this builds the same entry name as findEntry and returns an empty array if the
	 * entry is missing. For directories it reads the recorded file, closes the stream in finally,
	 * and lets an IOException reach showClass.
	 */
	private String[] readSourceLines(ClassPathEntry entry, String packageName, String topLevelName)
	  throws IOException
	{
		if (entry.isArchive())
		{
			ZipFile zipFile = new ZipFile(entry.getPath());
			try
			{
				ZipEntry zipEntry = zipFile.getEntry(entry.getEntryPrefix() +
				                                     packageName.replace('.', '/') +
				                                     (packageName.length() == 0 ? "" : "/") +
				                                     topLevelName + ".java");
				if (zipEntry != null)
					return readLines(zipFile.getInputStream(zipEntry));
			}
			catch (IOException e)
			{
				// In the archive branch a read error closes the zip and yields an empty array
				// instead of an exception.
				zipFile.close();
			}
			return new String[0];
		}
		
		FileInputStream stream = null;
		try
		{
			stream = new FileInputStream(entry.getFile());
			return readLines(stream);
		}
		finally
		{
			if (stream != null)
				stream.close();
		}
	}
	
	/**
	 * Decodes with the platform default charset. A single trailing '\r' or '\n' left on a line is
	 * removed.
	 */
	private String[] readLines(InputStream stream) throws IOException
	{
		List<String> list = new LinkedList<String>();
		BufferedReader reader = new BufferedReader(new InputStreamReader(stream));
		
		String line;
		while ((line = reader.readLine()) != null)
		{
			if (line.endsWith("\r") || line.endsWith("\n"))
				list.add(line.substring(0, line.length() - 1));
			else
				list.add(line);
		}
		
		return list.toArray(new String[list.size()]);
	}
	
	/**
	 * Returns null after a dialog on either failure, so getClassFile can be null. Bytecode errors
	 * and I/O errors get different messages.
	 */
	private ClassFile readClassFile(String packageName, String topLevelName,
	                                List<String> classPath)
	{
		String qualifiedName = packageName + (packageName.length() > 0 ? "." : "") + topLevelName;

		try
		{
			return ClassFileReader.readFromClassPath(
			     classPath.toArray(new String[classPath.size()]), packageName, topLevelName);
		}
		catch (InvalidByteCodeException e)
		{
			FrontendUtil.showMessage(getFrame(),
			  "An error occurred while reading the class file for \n" + qualifiedName +
			  "\n" + e.getMessage(),	JOptionPane.ERROR_MESSAGE);
			return null;
		}
		catch (IOException e)
		{
			FrontendUtil.showMessage(getFrame(),
			  "The class file for " + qualifiedName +	" is invalid.\n" +
			  e.getMessage(),	JOptionPane.ERROR_MESSAGE);
			return null;
		}
	}
}
