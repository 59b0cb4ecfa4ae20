/*
 * Compiles user script text into classes with the Eclipse batch compiler, collecting per-class
 * target info for subclasses along the way. configure picks the Java home and its library jars.
 * compileSource writes each generated source into a lazily created temp directory and, unless
 * disableCompile was called, compiles it at once. After disableCompile, several sources can be
 * written first and built together by compileAndCollect, which turns immediate compiling back on.
 * Each runCompiler call compiles the whole temp directory, moves pendingCompletions into
 * completions, and forgets the temp directory, so the next source starts a fresh one.
 */
package com.welneria.codeeditor.completion;

import com.app.ide.script.CompileException;
import com.welneria.codeeditor.config.EditorConfigMessages;
import com.welneria.codeeditor.config.JavaVersion;
import com.welneria.codeeditor.config.EditorModel;
import com.welneria.framework.AlertKind;
import com.welneria.framework.Notifier;
import com.welneria.framework.io.FileUtils;
import com.install4j.api.Util;

import java.io.CharArrayWriter;
import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.PrintWriter;
import java.net.URL;
import java.net.URLClassLoader;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

import org.eclipse.jdt.internal.compiler.batch.Main;

public abstract class CompletionCompiler<C>
{
  public static final String CODE_PACKAGE = "code";
  public static final String COMPLETION_CLASS = "Completion";
  public static final String COMPLETION_STATIC_CLASS = "CompletionStatic";
  public static final String COMPLETION_QUALIFIED = CompletionCompiler.CODE_PACKAGE + "." + CompletionCompiler.COMPLETION_CLASS;
  public static final String COMPLETION_STATIC_QUALIFIED = CompletionCompiler.CODE_PACKAGE + "." + CompletionCompiler.COMPLETION_STATIC_CLASS;
  private static final String JRE_DIR = "jre";

  /**
   * On macOS steps into Contents/Home when that directory exists, then into a nested jre directory
   * if present. For example, /x/jdk may become /x/jdk/Contents/Home/jre. A null home is returned
   * unchanged.
   */
  public static File normalizeJavaHome( File javaHome )
  {
    if( javaHome != null )
    {
      if( Util.isMacOS() )
      {
        File home = new File( javaHome, "Contents/Home" );
        if( home.isDirectory() )
        {
          javaHome = home;
        }
      }
      if( new File( javaHome, CompletionCompiler.JRE_DIR ).exists() )
      {
        javaHome = new File( javaHome, CompletionCompiler.JRE_DIR );
      }
    }
    return javaHome;
  }

  /**
   * The filter is used only for its side effect: it adds every name ending in .jar (any case) to
   * the list and returns false, so each listFiles result is empty and ignored. A missing directory
   * makes listFiles return null, which is also ignored. Jars are gathered in this order: macOS
   * ../Classes, bin/compressedrefs, the compressedrefs folder of each lib subdirectory, lib, then
   * lib/ext.
   */
  public static File[] findJars( File javaHome )
  {
    List<File> jars = new ArrayList<File>();
    FilenameFilter filter = ( dir, name ) ->
    {
      if( name.toLowerCase().endsWith( ".jar" ) )
      {
        jars.add( new File( dir, name ) );
      }
      return false;
    };
    if( Util.isMacOS() )
    {
      new File( javaHome, "../Classes" ).listFiles( filter );
    }
    // Scan JVM nested "compressedrefs" directories
    CompletionCompiler.scanCompressedRefs( new File( javaHome, "bin" ), filter );
    File[] libSubs = new File( javaHome, "lib" ).listFiles();
    if( libSubs != null )
    {
      for( File libSub : libSubs )
      {
        if( libSub.isDirectory() )
        {
          CompletionCompiler.scanCompressedRefs( libSub, filter );
        }
      }
    }
    // Scan JVM "lib" and "lib/ext" dirs
    new File( javaHome, "lib" ).listFiles( filter );
    new File( javaHome, "lib/ext" ).listFiles( filter );
    return jars.toArray( new File[0] );
  }

  /**
   * Collects jars only from the immediate subdirectories of the compressedrefs folder, never from
   * files directly inside it. The parameter is the parent directory being searched, not
   * necessarily a Java home.
   */
  private static void scanCompressedRefs( File javaHome, FilenameFilter filter )
  {
    File compressedRefs = new File( javaHome, "compressedrefs" );
    if( compressedRefs.exists() )
    {
      File[] files = compressedRefs.listFiles();
      // Collect jars from each subdirectory
      if( files != null )
      {
        for( File dir : files )
        {
          if( dir.isDirectory() )
          {
            dir.listFiles( filter );
          }
        }
      }
    }
  }

  /**
   * Starts from the running JVM's java.home. On macOS a path ending in Contents/Home/jre is lifted
   * to its parent. A configured home replaces it only if it exists, after Contents/Home is
   * appended on macOS. Otherwise an error alert is shown and the runtime home is kept.
   */
  public static File resolveJdkHome( EditorModel config )
  {
    File jre = new File( System.getProperty( "java.home" ) );
    File jdk = null;
    if( Util.isMacOS() && jre.getAbsolutePath().endsWith( "Contents/Home/jre" ) )
    {
      jdk = jre.getParentFile();
    }
    else
    {
      jdk = jre;
    }
    if( config != null )
    {
      File configured = new File( config.getHomePath() );
      if( Util.isMacOS() && !configured.getAbsolutePath().endsWith( "Contents/Home" ) )
      {
        configured = new File( configured, "Contents/Home" );
      }
      if( configured.exists() )
      {
        jdk = configured;
      }
      else
      {
        Notifier.getInstance().show( EditorConfigMessages.getString( "jdk.not.found.alert" ), EditorConfigMessages.getString( "jdk.not.found.message" ), AlertKind.Severity.ERROR );
      }
    }
    return jdk;
  }

  /**
   * Supplies the version that chooseVersion weighs any requested version against.
   */
  protected abstract JavaVersion javaVersion();

  private File javaHome;
  private File extraClassPath;
  private File[] libraryJars;
  /**
   * Target info registered since the last compiler run, in insertion order, and cleared by
   * collectCompletions.
   */
  private LinkedHashMap<String, C> pendingCompletions = new LinkedHashMap<String, C>();
  private LinkedHashMap<String, C> completions;
  /**
   * Created on the first source write and set back to null after every compiler run.
   */
  private File tempDir;
  private boolean compileDisabled = false;
  private URLClassLoader classLoader;

  /**
   * A null home falls back to the running JVM. Jars are rescanned only when the normalized home
   * differs from the previous one. The extra class path is replaced on every call, including with
   * null.
   */
  public void configure( File inJavaHome, File inExtraClassPath )
  {
    if( inJavaHome == null )
    {
      inJavaHome = new File( System.getProperty( "java.home" ) );
    }
    inJavaHome = CompletionCompiler.normalizeJavaHome( inJavaHome );
    if( !inJavaHome.equals( javaHome ) )
    {
      libraryJars = CompletionCompiler.findJars( inJavaHome );
    }
    javaHome = inJavaHome;
    extraClassPath = inExtraClassPath;
  }

  public void compile( String script, ScriptTemplate scriptTemplate, JavaVersion inJavaVersion ) throws IOException, CompileException
  {
    // Passes null target info, so nothing is added to pendingCompletions, and output goes to the
    // temp directory.
    compileSource( script, null, scriptTemplate, CompletionCompiler.COMPLETION_QUALIFIED, null, inJavaVersion );
  }

  /**
   * Null target info is not recorded. Because the temp directory is reused until a compiler run
   * clears it, calls made while compiling is disabled accumulate their sources in one directory.
   */
  protected void compileSource( String script, File outputDir, ScriptTemplate scriptTemplate, String targetClass, C targetInfo, JavaVersion inJavaVersion ) throws IOException, CompileException
  {
    if( targetInfo != null )
    {
      pendingCompletions.put( targetClass, targetInfo );
    }
    if( tempDir == null )
    {
      tempDir = FileUtils.createTempDirectory( "script", null );
    }
    PrintWriter pw = openSourceWriter( targetClass );
    scriptTemplate.setSource( script );
    pw.print( scriptTemplate.generate() );
    // Closing flushes the file to disk before the compiler reads the directory.
    pw.close();
    registerTemplate( targetInfo, scriptTemplate );
    if( !compileDisabled )
    {
      inJavaVersion = resolveVersion( inJavaVersion );
      runCompiler( inJavaVersion, outputDir, false );
    }
  }

  /**
   * Maps a qualified name to a path below tempDir, for example code.Completion to
   * tempDir/code/Completion.java. A second source with the same name overwrites the first.
   */
  private PrintWriter openSourceWriter( String qualifiedName ) throws IOException
  {
    String simpleName;
    File dir;
    if( qualifiedName.contains( "." ) )
    {
      int lastDot = qualifiedName.lastIndexOf( "." );
      String pkg = qualifiedName.substring( 0, lastDot );
      simpleName = qualifiedName.substring( lastDot + 1 );
      dir = new File( tempDir, pkg.replace( '.', File.separatorChar ) );
      dir.mkdirs();
    }
    else
    {
      simpleName = qualifiedName;
      dir = tempDir;
    }
    File file = new File( dir, simpleName + ".java" );
    PrintWriter pw = new PrintWriter( file, StandardCharsets.UTF_8 );
    return pw;
  }

  /**
   * Hook called after each source write; the default does nothing.
   */
  protected void registerTemplate( C targetInfo, ScriptTemplate scriptTemplate )
  {
  }

  public void disableCompile()
  {
    this.compileDisabled = true;
  }

  /**
   * If no source has been written since the last run, returns a null list and empty output without
   * compiling. Otherwise the completions are copied in insertion order and CRLF line ends in the
   * compiler output are turned into LF.
   */
  public CompletionResult<C> compileAndCollect( JavaVersion inJavaVersion, File outputDir, boolean keepTempFile ) throws CompileException, IOException
  {
    inJavaVersion = resolveVersion( inJavaVersion );
    compileDisabled = false;
    if( tempDir == null )
    {
      return new CompletionResult<C>( null, "" );
    }
    String compileError = runCompiler( inJavaVersion, outputDir, keepTempFile );
    CompletionResult<C> result = new CompletionResult<C>( new ArrayList<>( completions.values() ), compileError.replace( "\r\n", "\n" ) );
    return result;
  }

  private String runCompiler( JavaVersion inJavaVersion, File outputDir, boolean keepTempFile ) throws CompileException, IOException
  {
    if( outputDir == null )
    {
      outputDir = tempDir;
    }
    List<String> args = new ArrayList<String>();
    // Only when this holds does the compiler get the "-<version>" compliance flag and the Java
    // home as --system; otherwise the library jars serve as the boot class path.
    boolean modular = inJavaVersion.isAtMost( JavaVersion.JAVA_11 );
    if( modular )
    {
      args.add( "-" + inJavaVersion.getValue() );
    }
    // Suppress warnings about unused code
    args.add( "-warn:-unused" );
    // Set the source/target levels according to the requested Java version
    args.add( "-source" );
    args.add( inJavaVersion.getValue() );
    args.add( "-target" );
    args.add( inJavaVersion.getValue() );
    // Compile against the classes of the configured Java home
    if( javaHome != null )
    {
      if( modular )
      {
        args.add( "--system" );
        args.add( javaHome.getPath() );
      }
      else if( libraryJars != null && libraryJars.length > 0 )
      {
        args.add( "-bootclasspath" );
        args.add( appendLibraryJars( new StringBuffer() ).toString() );
      }
    }
    args.add( "-classpath" );
    String classpath = buildClassPath( classLoader, outputDir );
    args.add( classpath );
    // Stops the compiler from exiting the JVM when it finishes.
    args.add( "-noExit" );
    // Keep compiled classes here
    args.add( "-d" );
    args.add( outputDir.getAbsolutePath() );
    args.add( "-encoding" );
    args.add( "UTF-8" );
    // Compile this dir
    args.add( tempDir.getAbsolutePath() );
    CharArrayWriter caw = new CharArrayWriter();
    // Normal output goes to System.out; error text is captured in caw so it can be returned or put
    // into the exception.
    boolean ok = new Main( new PrintWriter( System.out ), new PrintWriter( caw ), false, null, null ).compile( args.toArray( new String[0] ) );
    // Runs even when compiling failed, so pending info is moved into completions before any
    // exception is thrown.
    collectCompletions( outputDir );
    if( !keepTempFile )
    {
      FileUtils.deleteRecursively( tempDir );
      tempDir.delete();
    }
    // Cleared even when keepTempFile left the files on disk, so the next source write starts a new
    // directory.
    tempDir = null;
    String output = filterOutput( caw.toString(), completions );
    if( !ok )
    {
      throw new CompileException( "Failed to compile script\n" + output + "\nClasspath: " + classpath );
    }
    return output;
  }

  /**
   * Snapshots the pending info and clears it. The default ignores outputDir.
   */
  protected void collectCompletions( File outputDir ) throws IOException
  {
    this.completions = new LinkedHashMap<String, C>( pendingCompletions );
    pendingCompletions.clear();
  }

  protected LinkedHashMap<String, C> getCompletions()
  {
    return completions;
  }

  protected String filterOutput( String output, LinkedHashMap<String, C> completions )
  {
    return output;
  }

  /**
   * A separator goes before each jar only when the buffer already holds text, so no separator
   * leads an empty buffer.
   */
  private StringBuffer appendLibraryJars( StringBuffer sb )
  {
    if( libraryJars != null )
    {
      for( File jar : libraryJars )
      {
        if( !sb.isEmpty() )
        {
          sb.append( File.pathSeparatorChar );
        }
        sb.append( jar.getAbsolutePath() );
      }
    }
    return sb;
  }

  /**
   * Builds entries in this order: library jars, extra class path, output directory, class loader
   * URLs, then subclass additions. For example, with jars a.jar and b.jar, extra /e and output /o
   * on Unix, the start is a.jar:b.jar:/e:/o.
   */
  private String buildClassPath( URLClassLoader classLoader, File outputDir )
  {
    StringBuffer sb = new StringBuffer();
    appendLibraryJars( sb );
    if( extraClassPath != null )
    {
      if( !sb.isEmpty() )
      {
        sb.append( File.pathSeparatorChar );
      }
      sb.append( extraClassPath.getAbsolutePath() );
    }
    if( !sb.isEmpty() )
    {
      sb.append( File.pathSeparatorChar );
    }
    sb.append( outputDir.getAbsolutePath() );
    if( classLoader != null )
    {
      for( URL url : classLoader.getURLs() )
      {
        try
        {
          // A literal plus is escaped to %2B first, because URLDecoder would otherwise turn it
          // into a space. The path is then canonicalized.
          String classpathEntry = new File( URLDecoder.decode( url.getFile().replaceAll( "\\+", "%2B" ), StandardCharsets.UTF_8 ) ).getCanonicalFile().getAbsolutePath();
          sb.append( File.pathSeparatorChar );
          sb.append( classpathEntry );
        }
        catch( Exception e1 )
        {
          // A URL that cannot be turned into a path is reported and left out of the class path.
          e1.printStackTrace();
        }
      }
    }
    extendClassPath( sb );
    return sb.toString();
  }

  /**
   * The buffer is never empty here, because the output directory has just been appended, so added
   * entries need a leading separator.
   */
  protected void extendClassPath( StringBuffer sb )
  {
  }

  private JavaVersion resolveVersion( JavaVersion inJavaVersion )
  {
    return CompletionCompiler.chooseVersion( inJavaVersion, javaVersion() );
  }

  /**
   * Returns jdkVersion when requested is null or when jdkVersion.isAtMost(requested) holds. The
   * oldest version is taken as the last enum constant.
   */
  public static JavaVersion chooseVersion( JavaVersion requested, JavaVersion jdkVersion )
  {
    JavaVersion version = jdkVersion;
    JavaVersion oldestVersion = JavaVersion.values()[JavaVersion.values().length - 1];
    // If jdkVersion doesn't support the requested version
    if( requested != null && !jdkVersion.isAtMost( requested ) )
    {
      // If oldestVersion is supported by the requested version
      if( requested.isAtMost( oldestVersion ) )
      {
        // Use oldestVersion
        version = oldestVersion;
      }
      else // oldestVersion is not supported by the requested version
      {
        // Use requested even though it is not supported by jdkVersion; compiling will then fail and be reported
        version = requested;
      }
    }
    return version;
  }

  /**
   * The URLs of this loader are appended to the class path on later compiler runs; null adds none.
   */
  public void setClassLoader( URLClassLoader classLoader )
  {
    this.classLoader = classLoader;
  }

}
