/*
 * Runs a JVM's java executable as a child process to read its vendor, version and platform, and
 * writes them into the given JvmConfig. Callers set the options (search parents, allow any home,
 * progress dialog) before run(), the Runnable entry point. Afterwards isFound, isChecked,
 * isFoundInParent and getError report the outcome. destroyProcess can kill the child process while
 * readProperties waits on its output.
 */
package com.zendeno.frontend.jvmsettings;

import com.app.ui.ProgressDialog2;
import com.app.common.util.PathUtils;
import com.app.core.PlatformInfo;
import com.zendeno.frontend.FrontendApplication;
import com.zendeno.frontend.jvmsettings.config.JvmConfig;
import com.zendeno.jvmtest.JVMPropertiesReporter;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;

public class JvmProbe implements Runnable
{
	private JvmConfig jvm;
	/**
	 * When true, a JVM that needs a version check is accepted whatever its version.
	 */
	private boolean allowAnyHome = false;
	private ProgressDialog2 progressDialog;
	private boolean found = false;
	private boolean checked = false;
	/**
	 * When true, a failed probe of the home is retried on its parent directory, and foundInParent
	 * records a success there.
	 */
	private boolean searchParents = false;
	private boolean foundInParent = false;
	/**
	 * Kept so that destroyProcess can kill the child process.
	 */
	private Process process;
	private Exception error;

	public JvmProbe(JvmConfig jvm)
	{
		this.jvm = jvm;
	}

	public void run()
	{
		try
		{
			probe();
		}
		catch(Exception e)
		{
			// Any failure is stored in error and clears found, so callers see a failed probe
			// instead of an exception.
			e.printStackTrace();
			error = e;
			found = false;
		}

		// The progress dialog, if one was set, is closed after both success and failure.
		if(progressDialog != null)
		{
			progressDialog.setVisible(false);
			progressDialog.dispose();
		}
	}

	public void setSearchParents(boolean searchParents)
	{
		this.searchParents = searchParents;
	}

	public void setAllowAnyHome(boolean allowAnyHome)
	{
		this.allowAnyHome = allowAnyHome;
	}

	public void setProgressDialog(ProgressDialog2 progressDialog)
	{
		this.progressDialog = progressDialog;
	}

	public boolean isFound()
	{
		return found;
	}

	public Exception getError()
	{
		return error;
	}

	public boolean isChecked()
	{
		return checked;
	}

	public boolean isFoundInParent()
	{
		return foundInParent;
	}

	public void destroyProcess()
	{
		if(process != null)
			try
			{
				process.destroy();
			}
			catch(Exception ignored) { }
	}

	private void probe()
		throws IOException
	{
		String jvmHome = PathUtils.canonicalPath(jvm.getHome());

		probeDirectory(jvmHome);
		if(!found && searchParents)
		{
			// Only the immediate parent is tried; for example, a chosen .../jdk/jre falls back to
			// .../jdk.
			probeDirectory((new File(jvmHome)).getParent());

			if(found)
				foundInParent = true;
		}
	}

	private void probeDirectory(String jvmHome)
		throws IOException
	{
		File binDir = new File(jvmHome, "bin");
		File jvmExecutable = new File(binDir, PlatformInfo.getJavaExecutableName());
		// A home without bin/<java executable> leaves found false and starts no process.
		if(!jvmExecutable.isFile())
			return;

		String properties[] = readProperties(jvmExecutable);

		jvm.setVendor(stripQuotes(properties[JVMPropertiesReporter.VENDOR_INDEX]));
		jvm.setVersion(properties[JVMPropertiesReporter.VERSION_INDEX]);
		jvm.setPlatform(properties[JVMPropertiesReporter.PLATFORM_INDEX]);
		File serverLib = new File(binDir, PlatformInfo.getServerLibraryName());
		// serverMissing is true when the server library file is absent from bin.
		jvm.setServerMissing(!serverLib.isFile());

		boolean recheck = false;

		if(jvm.needsVersionCheck())
		{
			boolean isApplicationJvm = (new File(jvmHome)).equals(FrontendApplication.getInstance().getJreDir());
			String version = jvm.getVersion();
			// Checks the first character and the third character: "1.3.1" gives '1' and '3', so
			// the result is false; "1.4.2" gives '4', so it is true; a version shorter than three
			// characters gives false.
			boolean jdk14Plus = version.length() >= 3 && (version.charAt(0) > '1' || version.charAt(2) >= '4');
			if(allowAnyHome || isApplicationJvm || jdk14Plus)
				recheck = true;
			else
			{
				// A rejected JVM returns before markProbed, so it is never marked as probed.
				found = false;
				return;
			}
		}

		jvm.markProbed();
		checked = jvm.isValidJvm();

		// Only rechecked Sun 1.3 JVMs are switched to the "interpreted" mode name.
		if(recheck && jvm.getVendor().startsWith("Sun") && jvm.getVersion().startsWith("1.3"))
			jvm.setModeName("interpreted");

		found = true;
	}

	private String stripQuotes(String s)
	{
		// Removes at most one leading and one trailing double quote; for example, the quoted value
		// "Acme" becomes Acme.
		if(s.startsWith("\""))
			s = s.substring(1);
		if(s.endsWith("\""))
			s = s.substring(0, s.length() - 1);
		return s;
	}

	private String[] readProperties(File file)
		throws IOException
	{
		String properties[] = new String[JVMPropertiesReporter.PROPERTY_COUNT];
		// The child process runs JVMPropertiesReporter from the application's code base, and each
		// line of its output fills the next property index.
		process = Runtime.getRuntime().exec(buildCommand(file));
		BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()));
		// i advances only when a line arrives. If the output ends early, the IOException thrown
		// below leaves this method; for example, after two lines it reports property number 2.
		for(int i = 0; i < JVMPropertiesReporter.PROPERTY_COUNT;)
		{
			String line = reader.readLine();
			if(line == null)
			{
				try
				{
					throw new IOException((new StringBuffer()).append("Property number ").append(i).append(" could not be read").toString());
				}
				catch(IllegalThreadStateException stillRunning)
				{
					try
					{
						synchronized(this)
						{
							wait(50L);
						}
					}
					catch(InterruptedException interrupted) { }
				}
			} else
			{
				properties[i++] = line;
			}
		}

		return properties;
	}

	private String[] buildCommand(File file)
	{
		ArrayList commandList = new ArrayList();
		commandList.add(file.getAbsolutePath());
		commandList.add("-classpath");
		commandList.add(FrontendApplication.getInstance().getCodeBaseDir().toString());
		commandList.add(JVMPropertiesReporter.class.getName());
		// Builds the command <java> -classpath <codeBaseDir> <reporter class> as an array, so
		// paths that contain spaces stay single arguments for exec.
		return (String[])commandList.toArray(new String[commandList.size()]);
	}
}
