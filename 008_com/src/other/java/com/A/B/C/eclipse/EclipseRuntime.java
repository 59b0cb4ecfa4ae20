package com.A.B.C.eclipse;

import com.sylanex.io.TempFiles;
import com.A.B.C.completion.CompletionProvider;
import com.welneria.framework.gui.BaseFrame;
import com.sylanex.widgets.BusyDialogRunner;

import java.io.File;
import java.util.concurrent.Callable;

import org.eclipse.core.runtime.adaptor.EclipseStarter;
import org.eclipse.core.runtime.internal.adaptor.BasicLocation;

/**
 * Starts and stops the global Eclipse runtime. 
 * 
 */
public class EclipseRuntime
{
	/**
	 * Checks if the Eclipse runtime is started.
	 * @return true if the Eclipse runtime is started
	 */
	public static boolean isStarted()
	{
		return _runtime != null;
	}
	
	/**
	 * @return the Eclipse runtime
	 */
	public static CompletionProvider getRuntime()
	{
		return _runtime;
	}
	
	/**
	 * Shuts down the Eclipse runtime and deletes its temporary directory.
	 */
	public static void shutdown()
	{
		// Runs behind a busy dialog owned by the active frame.
		BusyDialogRunner.runWithWaitQuietly(new Callable<Object>()
		{
			public Object call()
			{
				stopRuntime();
				
	 			// Only a uniquely created temp directory is deleted; the fixed fallback under tmp
	 			// is kept.
	 			if (_dirCreated)
    				TempFiles.deleteRecursively(_dir);
    			
    			return null;
			}
		}, "Shutting down ...", BaseFrame.getLastActiveFrame());
	}
	
	/**
	 * Stops the Eclipse runtime.
	 */
	private static void stopRuntime()
	{
		try
		{
			EclipseStarter.shutdown();
			
			// Releases the workspace lock taken by setURL during start.
			if (_instanceLocation != null)
				_instanceLocation.release();
			
			// nullify the runtime reference to mark the runtime as stopped
			_runtime = null;
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
		}
	}

	/**
	 * Starts the Eclipse runtime. If already started, nothing happens.
	 *
	 * @param tmp fallback directory for Eclipse runtime data
	 * @param installDir the directory containing the config.ini file
	 * @throws Exception if an error occurs
	 */
	public static void start(File tmp, File installDir)
		throws Exception
	{
		// start does nothing while a runtime exists; stopRuntime clears it.
		if (_runtime != null)
			return;
		
		int i = 0;
		
    	// find an unused temporary directory
    	do
    	{
    		// derive a unique directory name from a temp file
    		File f = File.createTempFile("cedit", ".eclipse");	
    		_dir = new File(f.getAbsolutePath() + ".dir");
    		// Only the temp file's unique name is needed. The file itself is removed on exit.
    		f.deleteOnExit();
       	}
		while (!(_dirCreated = _dir.mkdir()) && i++ < 20);
		
    	if (!_dirCreated)
    	{
    		// The fallback is a fixed directory under tmp, used when no unique directory could be
    		// created.
    		_dir = new File(tmp, "eclipse");
    		_dir.mkdirs();
    	}
    	
    	// copy the config.ini file into the temp directory
    	File dir1 = new File(_dir, "configuration");
    	
    	dir1.mkdirs();
    	
		TempFiles.copyFile(
				new File(installDir, CONFIG_FILE_NAME), 
				new File(dir1, CONFIG_FILE_NAME));
    	
    	_instanceLocation = new BasicLocation(null, null, false, null);    	
    	
    	String wsName = _dir + "/workspace";
    	int index;
    	
    	//
    	// find an unused workspace
    	//
    	for (index = 0; true; ++index)
    	{
			File wsDir = new File(wsName + index);
			
    		// Locking fails for a workspace already in use, so the loop tries workspace0,
    		// workspace1 and so on until one locks.
    		if (_instanceLocation.setURL(wsDir.toURI().toURL(), true))
    			break;
    	}
    	
    	// This is a JVM-wide property and affects every later SAXParserFactory.newInstance call.
    	System.setProperty("javax.xml.parsers.SAXParserFactory", "com.sun.org.apache.xerces.internal.jaxp.SAXParserFactoryImpl");

		String s1 = "-application";
    	String s2 = "com.welneria.codeeditor.application";
    	String s3 = "-data";
    	// Must name the same workspace that was locked above.
    	String s4 = wsName + index;
    	String s5 = "-configuration";
    	String s6 = dir1.toString();
    	
    	String[] args = new String[] {s1, s2, s3, s4, s5, s6};
    	
		EclipseStarter.startup(args, null);
		
		ClassLoader loader = (ClassLoader)EclipseStarter.run(null);
		
		// Loading through IsolatedClassLoader defines the provider class in that loader, on top of
		// the loader Eclipse returned. _runtime is set before refresh, so isStarted is true even
		// if refresh throws.
		_runtime = (CompletionProvider)new IsolatedClassLoader(loader).loadClass(EclipseCompletionProvider.class.getName()).newInstance();
		_runtime.refresh();
	}

	private static final String CONFIG_FILE_NAME = "config.ini";

	private static CompletionProvider _runtime;
	private static BasicLocation _instanceLocation;
	private static File _dir;
	private static boolean _dirCreated;
}
