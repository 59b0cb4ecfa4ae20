/*
 * Wraps a user script in generated Java source and maps character offsets between the script and
 * that source. setSource splits the script into a header of import and comment lines and a body,
 * and decides whether the body needs a statement terminator. generate then lays out leading text,
 * prefix, header, wrapper open, optional terminator text, body, optional "\n;" and wrapper close,
 * caching the result until the next setSource. The offset methods and the counts depend on values
 * set by setSource, and addedLines also needs generate to have run.
 */
package com.welneria.codeeditor.completion;

import com.welneria.framework.platform.StringUtils;

import java.util.Collections;
import java.util.List;
import java.util.Scanner;

public abstract class ScriptTemplate
{
  public static final String INDENT = "    ";
  private String source;
  private String generated;
  /**
   * Set when the subclass allows it, the trimmed script does not end in '}', and the body has no
   * semicolon outside literals and comments. For example, "x + 1" needs a terminator but "int a =
   * 1;" does not.
   */
  private boolean needsTerminator;
  /**
   * Character length of the header, which is the part copied before wrapperOpen.
   */
  private int headerOffset;
  private int headerLines;
  private int addedLines;

  protected ScriptTemplate()
  {
  }

  public abstract List<String> knownPackages();

  protected abstract String wrapperPrefix();

  protected abstract String wrapperOpen();

  protected abstract String wrapperTerminator();

  protected abstract String wrapperClose();

  protected String leadingText()
  {
    return "";
  }

  public List<String> knownTypes()
  {
    return Collections.<String> emptyList();
  }

  public void setSource( String source )
  {
    this.source = source;
    String trimmed = source.trim();
    Header header = parseHeader( source );
    headerOffset = header.getOffset();
    headerLines = header.getLines();
    needsTerminator = allowsTerminator() && !trimmed.endsWith( "}" ) && !containsStatement( source.substring( headerOffset ) );
    // Drops the cached output so generate rebuilds it for the new script.
    generated = null;
  }

  public String getSource()
  {
    return source;
  }

  protected boolean allowsTerminator()
  {
    return true;
  }

  /**
   * Reads lines split on "\n". Lines starting, after spaces or tabs, with "import " or "//" extend
   * the header. Blank lines are skipped, and the first other line ends the scan. The offset ends
   * after the last header line, so trailing blank lines fall into the body. For example, "import
   * a.B;\n\nx();" gives offset 12 and one line.
   */
  protected static Header parseHeader( String source )
  {
    int headerOffset = 0;
    int headerLines = 0;
    int lastNonBlankImport = 0;
    int importLines = 0;
    // Find first real statement
    Scanner scanner = new Scanner( source );
    scanner.useDelimiter( "\n" );
    while( scanner.hasNext() )
    {
      if( scanner.hasNext( "[ \t]*(import |//).*" ) )
      {
        String next = scanner.next();
        headerOffset += next.length() + 1;
        lastNonBlankImport = headerOffset;
        headerLines++;
        importLines = headerLines;
      }
      else
      {
        String next = scanner.next();
        if( next.trim().isEmpty() )
        {
          headerOffset += next.length() + 1;
          headerLines++;
          continue;
        }
        else
        {
          break;
        }
      }
    }
    headerOffset = lastNonBlankImport;
    // Clamps the offset when the last header line has no closing newline; for example, "import
    // a.B;" alone gives 12, clamped to 11.
    headerOffset = Math.min( headerOffset, source.length() );
    return new Header( headerOffset, importLines );
  }

  private static final String STATEMENT_TERMINATOR = "\n;";

  /**
   * Returns true at the first ';' found outside string and char literals and outside comments. For
   * example, foo(";") gives false and a; // x gives true. A backslash inside a literal toggles
   * inEscape, so an escaped quote does not end the literal.
   */
  private static boolean containsStatement( String substring )
  {
    boolean inString = false;
    boolean inChar = false;
    boolean lastSlash = false;
    boolean inSingleLineComment = false;
    boolean inMultiLineComment = false;
    boolean inEscape = false;
    for( int i = 0; i < substring.length(); i++ )
    {
      // Use '\0' to prevent tests against nonexistent chars from matching
      char next = i == substring.length() - 1 ? '\0' : substring.charAt( i + 1 );
      switch( substring.charAt( i ) )
      {
      case ';':
        if( !inString && !inChar && !inSingleLineComment && !inMultiLineComment )
        {
          return true;
        }
        inEscape = false;
        break;
      case '\\':
        inEscape = (inString || inChar) && !inEscape;
        break;
      case '\n':
        inSingleLineComment = false;
        inEscape = false;
        break;
      case '/':
        if( lastSlash && !inString && !inChar && !inMultiLineComment && !inSingleLineComment )
        {
          inSingleLineComment = true;
        }
        inEscape = false;
        break;
      case '*':
        if( (lastSlash && !inString && !inChar && !inMultiLineComment && !inSingleLineComment) )
        {
          inMultiLineComment = true;
        }
        else if( inMultiLineComment && next == '/' )
        {
          inMultiLineComment = false;
        }
        inEscape = false;
        break;
      case '\'':
        if( !inSingleLineComment && !inMultiLineComment )
        {
          if( !inString && !inChar )
          {
            inChar = true;
          }
          else if( !inEscape )
          {
            inChar = false;
          }
        }
        inEscape = false;
        break;
      case '"':
        if( !inSingleLineComment && !inMultiLineComment )
        {
          if( !inString && !inChar )
          {
            inString = true;
          }
          else if( !inEscape )
          {
            inString = false;
          }
        }
        inEscape = false;
        break;
      default:
        inEscape = false;
        break;
      }
      // Only a slash outside literals can begin a comment on the next character.
      lastSlash = !inString && !inChar && substring.charAt( i ) == '/';
    }
    return false;
  }

  /**
   * Header text goes before wrapperOpen, so imports stay outside the wrapper body. addedLines
   * counts newlines in the prefix and open only. The terminator starts on a new line so a trailing
   * // comment on the last script line cannot swallow it.
   */
  public String generate()
  {
    if( generated == null )
    {
      StringBuilder sb = new StringBuilder( leadingText() );
      String wrapperPrefix = wrapperPrefix();
      sb.append( wrapperPrefix );
      sb.append( source, 0, headerOffset );
      String wrapperOpen = wrapperOpen();
      sb.append( wrapperOpen );
      addedLines = StringUtils.countChar( '\n', wrapperOpen ) + StringUtils.countChar( '\n', wrapperPrefix );
      if( needsTerminator )
      {
        sb.append( wrapperTerminator() );
      }
      sb.append( source, headerOffset, source.length() );
      if( needsTerminator )
      {
        sb.append( STATEMENT_TERMINATOR );
      }
      sb.append( wrapperClose() );
      generated = sb.toString();
    }
    return generated;
  }

  /**
   * True only for offsets in the body. For example, with prefix 10, open 20, no terminator, header
   * 12 and script length 50, the range is 42 up to but not including 80.
   */
  public boolean isOriginalOffset( int generatedOffset )
  {
    int wrapperLength = wrapperLength();
    int wrapperEnd = wrapperLength + headerOffset;
    return generatedOffset >= wrapperEnd && generatedOffset < wrapperLength + source.length();
  }

  /**
   * Header offsets shift by the prefix length only and body offsets by the full wrapper length.
   * With the numbers above, 5 maps to 15 and 20 maps to 50.
   */
  public int toGeneratedOffset( int sourceOffset )
  {
    int generatedOffset;
    if( sourceOffset < headerOffset )
    {
      generatedOffset = sourceOffset + wrapperPrefix().length();
    }
    else
    {
      generatedOffset = sourceOffset + wrapperLength();
    }
    return generatedOffset;
  }

  /**
   * Offsets inside the wrapper open or terminator text map to -1. So does anything out of range,
   * unless toEnd is set, which gives the last script index instead. With the numbers above, 35
   * gives 5, which is below the header, so the result is -1, or 49 with toEnd.
   */
  public int toSourceOffset( int generatedOffset, boolean toEnd )
  {
    int sourceOffset;
    if( generatedOffset < headerOffset + wrapperPrefix().length() )
    {
      sourceOffset = generatedOffset - wrapperPrefix().length();
    }
    else
    {
      sourceOffset = generatedOffset - wrapperLength();
      if( sourceOffset < headerOffset )
      {
        sourceOffset = -1;
      }
    }
    if( sourceOffset < 0 || sourceOffset > source.length() )
    {
      sourceOffset = toEnd ? source.length() - 1 : -1;
    }
    return sourceOffset;
  }

  /**
   * Counts the prefix, the open text and, only when needed, the terminator text; leading text is
   * not included.
   */
  public int wrapperLength()
  {
    return wrapperOpen().length() + wrapperPrefix().length() + (needsTerminator ? wrapperTerminator().length() : 0);
  }

  public int getHeaderLines()
  {
    return headerLines;
  }

  public int getHeaderOffset()
  {
    return headerOffset;
  }

  public int getAddedLines()
  {
    return addedLines;
  }

  /**
   * Any class other than the eight primitives, including void, throws AssertionError.
   */
  protected static Class boxedType( Class raw )
  {
    if( raw == boolean.class )
    {
      return Boolean.class;
    }
    else if( raw == char.class )
    {
      return Character.class;
    }
    else if( raw == byte.class )
    {
      return Byte.class;
    }
    else if( raw == short.class )
    {
      return Short.class;
    }
    else if( raw == int.class )
    {
      return Integer.class;
    }
    else if( raw == long.class )
    {
      return Long.class;
    }
    else if( raw == float.class )
    {
      return Float.class;
    }
    else if( raw == double.class )
    {
      return Double.class;
    }
    else
    {
      throw new AssertionError( raw );
    }
  }

  protected static String unboxMethodName( Class raw )
  {
    if( raw == boolean.class )
    {
      return "booleanValue";
    }
    else if( raw == char.class )
    {
      return "charValue";
    }
    else if( raw == byte.class )
    {
      return "byteValue";
    }
    else if( raw == short.class )
    {
      return "shortValue";
    }
    else if( raw == int.class )
    {
      return "intValue";
    }
    else if( raw == long.class )
    {
      return "longValue";
    }
    else if( raw == float.class )
    {
      return "floatValue";
    }
    else if( raw == double.class )
    {
      return "doubleValue";
    }
    else
    {
      throw new AssertionError( raw );
    }
  }

  /**
   * "code.Completion" gives "package code;\n", and a name without a dot gives an empty string.
   */
  protected String packageDeclaration( String setClassName )
  {
    StringBuilder source = new StringBuilder();
    if( setClassName.contains( "." ) )
    {
      String packageName = setClassName.substring( 0, setClassName.lastIndexOf( "." ) );
      source.append( "package " + packageName + ";\n" );
    }
    return source.toString();
  }

  /**
   * Returns the part after the last dot, for example Completion from code.Completion.
   */
  protected String simpleName( String setClassName )
  {
    String name;
    if( setClassName.contains( "." ) )
    {
      int lastDot = setClassName.lastIndexOf( "." );
      name = setClassName.substring( lastDot + 1 );
    }
    else
    {
      name = setClassName;
    }
    return name;
  }

  public boolean isExpression()
  {
    return false;
  }

  /**
   * An exact known type matches first. "java.util.*" checks "java.util" against the known
   * packages, and "java.util.List" checks the part before its last dot. A name without a dot is
   * not imported. A nested name such as a.B.C checks a.B.
   */
  public boolean isImported( String className )
  {
    if( knownTypes().contains( className ) )
    {
      return true;
    }
    List<String> knownPackages = knownPackages();
    if( className.endsWith( ".*" ) )
    {
      return knownPackages.contains( className.substring( 0, className.length() - 2 ) );
    }
    else
    {
      int lastDot = className.lastIndexOf( '.' );
      return lastDot > -1 && knownPackages.contains( className.substring( 0, lastDot ) );
    }
  }

  /**
   * Offset and line count of a script header, as computed by parseHeader.
   */
  public static class Header
  {
    private int offset;
    private int lines;

    public Header( int offset, int lines )
    {
      this.offset = offset;
      this.lines = lines;
    }

    public int getOffset()
    {
      return offset;
    }

    public int getLines()
    {
      return lines;
    }
  }
}
