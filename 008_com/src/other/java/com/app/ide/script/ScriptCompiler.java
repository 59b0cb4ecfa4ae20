/*
 * Writes generated script sources as .java files into a temporary directory and compiles that
 * whole directory with the JDT batch compiler. Each writeScript call records its result object
 * under the script name in a pending map and compiles at once, unless deferCompile was called;
 * then files pile up until compileScripts runs one compile for all of them. After each compile the
 * pending entries move to the compiled map, the directory is removed unless files are kept, and a
 * failure raises CompileException with the compiler output and classpath. Paths come from the
 * configured JRE, an extra classpath entry and a URL class loader.
 */
package com.app.ide.script;

import com.app.common.MessageLog;
import com.app.common.LogLevel;
import com.app.common.io.TempFiles;
import com.app.ide.config.jdk.JdkInfo;
import com.install4j.api.Util;

import java.io.CharArrayWriter;
import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.PrintWriter;
import java.net.URL;
import java.net.URLClassLoader;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

import org.eclipse.jdt.internal.compiler.batch.Main;

public abstract class ScriptCompiler<T>
{
    /**
     * Library folder below the JRE directory; macOS uses Home/lib.
     */
    public static final String libDirName = Util.isMacOS() ? "Home/lib" : "lib";
    public static final String extDirName = libDirName + "/ext";
    public static final String completionName = "Completion";
    private static final String jreDirName = "jre";

    private static final String minSourceLevel = "1.4";
    private static final String maxSourceLevel = "1.5";
    private URLClassLoader classLoader;
    private File scriptDir;
    /**
     * When true, writeScript only writes files; compileScripts clears it.
     */
    private boolean deferred = false;
    private File jreDir;
    private File extraClasspath;
    private File[] bootClasspathJars;

    /**
     * Script objects by name in write order; commitPending copies them into compiledScripts and
     * empties this map.
     */
    private LinkedHashMap<String, T> pendingScripts = new LinkedHashMap();
    private LinkedHashMap<String, T> compiledScripts;

    public static File resolveJre( File jre )
    {
        // Prefers a jre subfolder when the given directory has one; otherwise returns the input,
        // including null.
        if ( ( jre != null ) && ( new File( jre, jreDirName ).exists() ) )
        {
            return new File( jre, jreDirName );
        }
        return jre;
    }

    /**
     * On other systems the result is null when the lib folder is missing or cannot be listed,
     * since listFiles returns null then.
     */
    public static File[] listJars( final File jre )
    {
        File[] files;
        if ( Util.isMacOS() )
        {
            final List jars = new ArrayList();
            // the filter collects the jars itself and rejects every entry
            FilenameFilter filter = new FilenameFilter()
            {
                @Override
                public boolean accept( File dir, String name )
                {
                    if ( name.toLowerCase().endsWith( ".jar" ) )
                    {
                        jars.add( new File( dir, name ) );
                    }
                    return false;
                }
            };
            // Return values are ignored: the filter's side effect fills jars, and a missing folder
            // adds nothing.
            new File( jre, "Classes" ).listFiles( filter );
            new File( jre, libDirName ).listFiles( filter );
            int count = jars.size();
            files = (File[])jars.toArray( new File[count] );
        }
        else
        {
          File libDir = new File( jre, libDirName );
          files = libDir.listFiles(new FilenameFilter()
          {
            @Override
            public boolean accept(File dir, String name)
            {
              return name.toLowerCase().endsWith(".jar");
            }
          });
        }
        return files;
    }

    public static File resolveJdk( JdkInfo jdk )
    {
        // Falls back to the running JVM's home when no JDK is given or its directory is missing,
        // logging an error in the latter case.
        File rtJre = new File( System.getProperty( "java.home" ) );
        File jre = rtJre;
        if ( jdk != null )
        {
            jre = new File( jdk.getHomeDirectory() );
            if ( !jre.exists() )
            {
                jre = rtJre;
                MessageLog.getInstance().log( "The configured JDK does not exist. The runtime JRE of the install4j IDE will be used instead.", LogLevel.Severity.ERROR );
            }
        }
        return jre;
    }

    public void setJreDirs( File jreDir, File extraClasspath )
    {
        File actualJre = resolveJre( jreDir );
        if ( actualJre == null )
        {
            // A null JRE leaves no boot jars.
            this.bootClasspathJars = null;
        }
        else if ( !actualJre.equals( this.jreDir ) )
        {
            this.bootClasspathJars = listJars( actualJre );
        }
        this.jreDir = actualJre;
        this.extraClasspath = extraClasspath;
    }

    public void compileScript( String requestSourceCode, CompletionRequest completionRequest, String sourceLevel )
    throws IOException, CompileException
    {
        writeScript( requestSourceCode, null, completionRequest, "Completion", null, sourceLevel );
    }

    protected void writeScript( String requestSourceCode, File outputDir, CompletionRequest completionRequest, String scriptName, T c, String sourceLevel )
    throws IOException, CompileException
    {
        // A null object still writes the file but records nothing in the pending map.
        if ( c != null )
        {
            this.pendingScripts.put( scriptName, c );
        }
        if ( this.scriptDir == null )
        {
            // Created lazily and reset to null after each compile, so the next write starts a new
            // directory.
            this.scriptDir = TempFiles.createTempDir( "script", ".java" );
        }
        File completionFile = new File( this.scriptDir, scriptName + ".java" );
        PrintWriter out = new PrintWriter( completionFile, "UTF-8" );
        completionRequest.setSource( requestSourceCode );
        out.print( completionRequest.build() );
        out.close();
        // Each compile covers every file in the directory, not just this script.
        if ( !this.deferred )
        {
            runCompiler( normalizeSourceLevel( sourceLevel ), outputDir, false );
        }
    }

    public void deferCompile()
    {
        this.deferred = true;
    }

    public List<T> compileScripts( String sourceLevel, File outputDir, boolean keepFiles )
    throws CompileException, IOException
    {
        sourceLevel = normalizeSourceLevel( sourceLevel );
        this.deferred = false;
        if ( this.scriptDir == null )
        {
            // Nothing was written since the last compile, so there is nothing to compile.
            return null;
        }
        runCompiler( sourceLevel, outputDir, keepFiles );
        return new ArrayList( this.compiledScripts.values() );
    }

    private void runCompiler( String sourceLevel, File outputDir, boolean keepFiles )
    throws CompileException, IOException
    {
        // Without an output directory, class files land beside the sources and are removed with
        // them unless files are kept.
        if ( outputDir == null )
        {
            outputDir = this.scriptDir;
        }
        List<String> compileArgs = new ArrayList();
        String compatibilityLevel;
        if ( sourceLevel.startsWith( "1.5" ) )
        {
            compatibilityLevel = "1.5";
        }
        else if ( sourceLevel.startsWith( "1.6" ) )
        {
            compatibilityLevel = "1.6";
        }
        else
        {
            compatibilityLevel = "1.4";
        }
        compileArgs.add( "-warn:-unused" );
        compileArgs.add( "-source" );
        compileArgs.add( compatibilityLevel );
        compileArgs.add( "-target" );
        compileArgs.add( compatibilityLevel );
        if ( this.jreDir != null )
        {
            // -bootclasspath is passed only when at least one jar was found; -extdirs always
            // points at the JRE's ext folder.
            if ( ( this.bootClasspathJars != null ) && ( this.bootClasspathJars.length > 0 ) )
            {
                compileArgs.add( "-bootclasspath" );
                compileArgs.add( appendBootClasspath( new StringBuffer() ).toString() );
            }
            compileArgs.add( "-extdirs" );
            compileArgs.add( new File( this.jreDir, extDirName ).getAbsolutePath() );
        }
        compileArgs.add( "-classpath" );
        String classpath = buildClasspath( this.classLoader );
        compileArgs.add( classpath );
        // Keeps the batch compiler from exiting the VM when it finishes.
        compileArgs.add( "-noExit" );
        compileArgs.add( "-d" );
        compileArgs.add( outputDir.getAbsolutePath() );
        compileArgs.add( "-encoding" );
        compileArgs.add( "UTF-8" );
        compileArgs.add( this.scriptDir.getAbsolutePath() );

        CharArrayWriter out = new CharArrayWriter();
        // Progress goes to standard output; errors are captured in out for the exception message.
        boolean success = new Main( new PrintWriter( System.out ), new PrintWriter( out ), true )
                .compile( (String[])compileArgs.toArray( new String[compileArgs.size()] ) );
        // Pending scripts are committed even when compilation failed, before the exception, so
        // formatErrors sees them.
        commitPending( outputDir );
        if ( !keepFiles )
        {
            TempFiles.deleteContents( this.scriptDir );
            this.scriptDir.delete();
        }
        this.scriptDir = null;
        if ( !success )
        {
            String compileErrors = formatErrors( out.toString(), this.compiledScripts );
            compileErrors = compileErrors + "\nClasspath: " + classpath;

            throw new CompileException( "failed to compile script\n" + compileErrors );
        }
    }

    /**
     * Subclass hook; the base version ignores outputDir and replaces compiledScripts with a copy
     * of the pending map.
     */
    protected void commitPending( File outputDir )
    throws IOException
    {
        this.compiledScripts = new LinkedHashMap( this.pendingScripts );
        this.pendingScripts.clear();
    }

    protected LinkedHashMap<String, T> getCompiledScripts()
    {
        return this.compiledScripts;
    }

    /**
     * Subclass hook for rewriting compiler output; the base returns it unchanged.
     */
    protected String formatErrors( String compileErrors, LinkedHashMap<String, T> compiledScripts )
    {
        return compileErrors;
    }

    private StringBuffer appendBootClasspath( StringBuffer cl )
    {
        if ( this.bootClasspathJars != null )
        {
            for ( File bootClasspathJar : this.bootClasspathJars )
            {
                if ( cl.length() > 0 )
                {
                    cl.append(File.pathSeparatorChar);
                }
                cl.append(bootClasspathJar.getAbsolutePath());
            }
        }
        return cl;
    }

    private String buildClasspath( URLClassLoader classLoader )
    {
        StringBuffer b = new StringBuffer();
        // Without a configured JRE the running JVM's class path is used; with one, its jars and
        // the extra entry come first.
        if ( this.jreDir == null )
        {
            b.append(System.getProperty("java.class.path"));
        }
        else
        {
            appendBootClasspath( b );
            if ( this.extraClasspath != null )
            {
                if ( b.length() > 0 )
                {
                    b.append(File.pathSeparatorChar);
                }
                b.append(this.extraClasspath.getAbsolutePath());
            }
        }
        if (classLoader != null)
        {
            URL[] urlArr = classLoader.getURLs();
            for (URL element : urlArr) {
                try {
                    String text = element.getFile();
                    // keep literal '+' characters from being decoded to spaces
                    text = text.replaceAll("\\+", "%2B");
                    // Example: "/libs/a+b.jar" becomes "/libs/a%2Bb.jar", which decodes back to
                    // "/libs/a+b.jar" rather than "/libs/a b.jar", while "%20" still decodes to a
                    // space.
                    File file = new File(URLDecoder.decode(text, "UTF-8"));
                    file = file.getCanonicalFile();
                    b.append(File.pathSeparatorChar);
                    b.append(file.getAbsolutePath());
                } catch (Exception e) {
                    // A URL that cannot be turned into a file is printed and skipped, leaving the
                    // rest of the class path intact.
                    e.printStackTrace();
                }
            }
        }
        // Subclass hook appended last; the base adds nothing.
        appendExtraClasspath( b );
        return b.toString();
    }

    protected void appendExtraClasspath( StringBuffer cl )
    {}

    /**
     * Clamps between 1.4 and 1.5 using the first three characters and string order: null or "1"
     * gives "1.4", "1.3" gives "1.4", "1.6.0" gives "1.5", "1.5.0" gives "1.5".
     */
    private static String normalizeSourceLevel( String sourceLevel )
    {
        if ( ( sourceLevel == null ) || ( sourceLevel.length() < 3 ) )
        {
            return "1.4";
        }
        String version = sourceLevel.substring( 0, 3 );

        if ( version.compareTo( "1.4" ) < 0 )
        {
            return "1.4";
        }
        if ( version.compareTo( "1.5" ) > 0 )
        {
            return "1.5";
        }
        return version;
    }

    public void setClassLoader( URLClassLoader classLoader )
    {
        this.classLoader = classLoader;
    }
}
