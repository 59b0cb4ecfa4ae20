/*
 * Generates Java source text that reads entries of an array named parameters and casts each to its
 * declared type. Primitive entries are unboxed through their wrapper class.
 */
package com.welneria.codeeditor.completion;

import java.util.List;

public class ParameterUtil
{
  /**
   * Produces a comma-separated argument list such as "(java.lang.String)parameters[0],
   * parameters[1]".
   */
  public static void appendParameters( StringBuilder source, List<ClassWrapper> parameters )
  {
    for( int i = 0; i < parameters.size(); i++ )
    {
      appendParameter( source, parameters.get( i ), "parameters[" + i + "]" );
      if( i < parameters.size() - 1 )
      {
        source.append( ", " );
      }
    }
  }

  /**
   * Returns true when any resolved, non-primitive parameter has a source name containing '<'.
   */
  public static boolean hasGenericParameters( List<ClassWrapper> parameters )
  {
    for( ClassWrapper param : parameters )
    {
      if( !param.isPrimitive2() && param.isResolved() )
      {
        String sourceName = param.getSourceName();
        if( sourceName.contains( "<" ) )
        {
          return true;
        }
      }
    }
    return false;
  }

  /**
   * An int parameter with expr parameters[0] yields ((java.lang.Integer)parameters[0]).intValue().
   * An unresolved non-primitive is appended without a cast.
   */
  public static void appendParameter( StringBuilder source, ClassWrapper param, String expr )
  {
    boolean primitive = param.isPrimitive2();
    String castType = null;
    if( primitive )
    {
      castType = ScriptTemplate.boxedType( param.getRawClass() ).getCanonicalName();
      source.append( "(" );
    }
    else if( param.isResolved() )
    {
      castType = param.getSourceName();
    }
    if( castType != null )
    {
      source.append( "(" );
      source.append( castType );
      source.append( ")" );
    }
    source.append( expr );
    if( primitive )
    {
      source.append( ")" );
      source.append( "." );
      source.append( ScriptTemplate.unboxMethodName( param.getRawClass() ) );
      source.append( "()" );
    }
  }
}
