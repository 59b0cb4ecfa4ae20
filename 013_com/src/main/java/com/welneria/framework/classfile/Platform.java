package com.welneria.framework.classfile;

import com.install4j.api.Util;
import com.install4j.api.windows.WinFileSystem;
import com.install4j.runtime.installer.platform.win32.FolderInfo;
import com.install4j.runtime.util.UserDirs;

import com.welneria.framework.files.IoUtils;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;

/**
 * Wraps some handy platform operations
 */
public class Platform {

	/** The system property from the JVM about the architecture */
	public static final String OS_ARCH = System.getProperty( "os.arch" );
	
	
	/**
	 * Returns the short name of the operating system as windows|linux|macos|solaris|hpux|aix|unknown
	 * per install4j definitions.
	 */
	public static String getOsName() {
		if ( Util.isWindows() ) 	return "windows";
		if ( Util.isLinux() ) 		return "linux";
		if ( Util.isMacOS() ) 		return "macos";
		if ( Util.isSolaris() )		return "solaris";
		if ( Util.isHpux() )		return "hpux";
		if ( Util.isAix() )			return "aix";
		return "unknown";
	}

	/**
	 * Returns the default directory where Java is installed for this platform, if known.
	 * The default dir is Program Files\Java for Windows, /Library/Java/JavaVirtualMachines for Mac OS X,
	 * null otherwise.
	 */
	public static File getDefaultJavaDir() {
		if ( Util.isWindows() ) {
			return new File( WinFileSystem.getProgramFilesDirectory(), "Java" );
		}
		else if ( Util.isMacOS() ) {
			return new File( "/Library/Java/JavaVirtualMachines" );
		}
		else {
			return null;
		}
	}
	
	
	
	/**
	 * Returns true if the file lies on a fixed local drive. Always true when not on Windows
	 * or when the install4j native library is not available.
	 */
	public static boolean isLocalDrive(File file) {
		if (Util.isWindows() && UserDirs.isI4jLibraryAvailable()) {
			String path = file.getAbsolutePath();
			// UNC paths and paths shorter than "C:\" have no drive letter and count as not local.
			if (path.length() >= 3 && !path.startsWith("\\")) {
				path = path.substring(0, 3);
				// 3 is the Windows drive-type code for a fixed drive.
				return FolderInfo.getDriveType(path) == 3;
			}
			return false;
		}
		return true;
	}

	
	
    /**
     * Opens the default system mail client to compose an email, any null
     * values are left out.
     * @param to Address to send email to
     * @param subject Subject to use, or null to use none.
     * @param body Text to put in the email body, or null to use none.
     */
	public static void openMailto( String to, String subject, String body ) {
		String mailUri = "mailto:" + to;
		if (subject != null) {
			mailUri += "?subject=" + subject;
		}
		if (body != null) {
			// Joins the first parameter with "?" and the second with "&", matching how the subject
			// was added.
			mailUri += (subject == null ? "?" : "&") + "body=" + body;
		}
		try {
			Util.showUrl(new URI(UrlEncoder.encode(mailUri)).toURL());
		} catch (MalformedURLException | URISyntaxException e) {
			e.printStackTrace();
		}
	}
	

	
	/**
	 * Returns a command line that runs the given command in a new terminal window.
	 */
	public static String[] terminalCommand( String cmd ) { 
		return terminalCommand( new String[] { cmd } );
	}

	/**
	 * Returns a command line that runs the given command in a new terminal window
	 * (cmd on Windows, xterm elsewhere).
	 **/
	public static String[] terminalCommand( String[] cmd ) {

		String[] command;
		if ( Util.isWindows() ) {
			// "start /WAIT" opens a new console. The inner "cmd /K" keeps that window open after
			// the command finishes.
			command = new String[] { "cmd", "/C", "start", "/WAIT", "cmd", "/K" };
		}
		else {
			// -hold keeps the xterm window open after the command exits. -e must come last,
			// because everything after it is the command.
			command = new String[] { "xterm", "-hold", "-e" };
		}
		
		String[] finalCommand = new String[ command.length + cmd.length ];
		System.arraycopy( command, 0, finalCommand, 0, command.length );
		System.arraycopy( cmd, 0, finalCommand, command.length, cmd.length );
		return finalCommand;
	}

	/** Returns true if the architecture is x86 (and not 64-bit) */
	public static boolean isX86() {
		// "64" is excluded so that x86_64 is not counted as 32-bit x86.
		return (OS_ARCH.contains( "86" ) && !OS_ARCH.contains( "64" ));
	}

	/** Returns true if the architecture is x86_64 */
	public static boolean isX64() {
		return OS_ARCH.equals( "amd64" ) || OS_ARCH.equals( "x86_64" );
	}

	
	/**
	 * Resolves a relative name against an absolute directory and canonicalizes the result.
	 * If the name starts with a dot, then it does not resolve
	 * against "dir", but against user.home.
	 */
	private static File resolveDir(File dir, String name) {
		// Names starting with a dot are dot-files under user.home. This also catches "..", which
		// then resolves relative to home.
		if ( name.startsWith(".") )
			return IoUtils.canonicalize( new File(System.getProperty("user.home"), name));
			else {
				return IoUtils.canonicalize(  new File(dir, name));
			}
	}


	/**
	 * Returns the named file in the config directory of this user.
	 */
	public static File configDir(String name) {
		return resolveDir( UserDirs.getConfigDir(), name );
	}


	/**
	 * Returns the named file in the data directory of this user. NOT the same as
	 * configDir since some data files are not config files.
	 */
	public static File dataDir(String name) {
		return resolveDir( UserDirs.getDataDir(), name );
	}

}
