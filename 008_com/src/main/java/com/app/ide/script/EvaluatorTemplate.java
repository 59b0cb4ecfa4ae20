/*
 * Turns a script body into a compilable class with a private eval method, plus an
 * evaluate(Object[]) entry point that unpacks an argument array and calls eval. It plugs into
 * CompletionRequest: the header becomes the injected start, the "return " prefix the injected end
 * and the footer the trailer, so an expression body "a + b" is compiled as "return a + b\n;". init
 * must run before build, as it sets the three strings those hooks return. Subclasses supply the
 * superclass, result type, parameter types and names, and extra text placed before the class.
 */
package com.app.ide.script;

import java.util.ArrayList;
import java.util.List;

public abstract class EvaluatorTemplate<P>
extends CompletionRequest
{
    private static final String EVAL_NAME = "eval";
    private String header;
    private String footer;
    private String returnPrefix;

    protected void init( String className, TypeWrapper returnType, List<P> paramList )
    {
        // A null parameter list is treated as none, giving eval() and an evaluate that calls
        // eval().
        if ( paramList == null )
        {
            paramList = new ArrayList();
        }
        // Void scripts get no return prefix, so a bare expression is compiled as a statement.
        if ( !returnType.equals(TypeWrapper.VOID_TYPE))
        {
            this.returnPrefix = "return ";
        }
        else
        {
            this.returnPrefix = "";
        }
        this.header = buildHeader(className, returnType, paramList);
        this.footer = buildFooter(returnType, paramList);
    }

    /**
     * Writes text into the header ahead of the class declaration.
     */
    protected abstract void writeBody( StringBuilder paramStringBuilder );

    protected abstract Class<?> getSuperClass();

    protected abstract Class<?> getResultType();

    protected abstract TypeWrapper getParamType( P paramP );

    protected abstract String getParamName( P paramP );

    protected abstract String getEvaluateModifier();

    @Override
    protected String getInjectedStart()
    {
        return this.header;
    }

    @Override
    protected String getInjectedEnd()
    {
        return this.returnPrefix;
    }

    @Override
    protected String getTrailer()
    {
        return this.footer;
    }

    private String buildHeader( String className, TypeWrapper returnType, List<P> paramList )
    {
        StringBuilder b = new StringBuilder();

        b.append( "\n" );
        writeBody( b );
        b.append( "public class " ).append( className ).append( " extends " ).append( getSuperClass().getName() ).append( " {\n" );
        b.append( "private static final long serialVersionUID = 1L;\n" );
        // Leaves the eval method open; the user body follows, and the first "}" of the footer
        // closes it.
        b.append( "  private " ).append( buildSignature( paramList, returnType ) ).append(" throws Exception {\n");

        return b.toString();
    }

    private String buildFooter( TypeWrapper returnType, List<P> paramList )
    {
        StringBuilder b = new StringBuilder();
        b.append("\n  }\n");

        b.append("\n");
        b.append("  ");
        b.append(getEvaluateModifier());
        b.append(" Object evaluate(Object[] parameters) throws Exception {\n");
        // For void, eval is called for its effect and evaluate returns null; otherwise the value
        // goes to a static wrap method on the result type, which the generated code requires to
        // exist.
        if (returnType.equals(TypeWrapper.VOID_TYPE))
        {
            b.append( "    " ).append( buildEvalCall( paramList ) ).append( ";\n" );
            b.append( "    return null;\n" );
        }
        else
        {
            b.append( "    return " ).append( getResultType().getName() ).append( ".wrap(" ).append( buildEvalCall( paramList ) ).append( ");\n" );
        }
        b.append("  }\n");
        b.append("\n");
        b.append("}\n");

        return b.toString();
    }

    // Primitive parameters are cast to their wrapper class and unboxed.
    private String buildEvalCall( List<P> paramList )
    {
        StringBuilder args = new StringBuilder();
        args.append( EVAL_NAME );
        args.append( "(" );
        for ( int i = 0; i < paramList.size(); i++ )
        {
            String castType = null;
            TypeWrapper paramTypeWrapper = getParamType( paramList.get( i ) );
            boolean isPrimitive = paramTypeWrapper.isPrimitive();
            if ( isPrimitive )
            {
                // Example: an int at index 0 becomes
                // "((java.lang.Integer)parameters[0]).intValue()", a resolved String at index 1
                // "(java.lang.String)parameters[1]", and an unresolved type just "parameters[2]",
                // matching its Object parameter in the signature.
                castType = toWrapperClass( paramTypeWrapper.getType() ).getCanonicalName();
                args.append( "(" );
            }
            else if ( paramTypeWrapper.isResolved() )
            {
                castType = paramTypeWrapper.getCanonicalName();
            }
            if ( castType != null )
            {
                args.append( "(" ).append( castType ).append( ")" );
            }
            args.append( "parameters[" ).append( i ).append( "]" );
            if ( isPrimitive )
            {
                args.append( ")" ).append( "." ).append( unboxMethodName( paramTypeWrapper.getType() ) ).append( "()" );
            }
            if ( i < paramList.size() - 1 )
            {
                args.append( ", " );
            }
        }
        args.append( ")" );

        return args.toString();
    }

    /**
     * Example: return type int with parameters int count and an unresolved type named item gives
     * "int eval(final int count, final Object item)"; an unresolved return type also becomes
     * Object.
     */
    private String buildSignature( List<P> paramList, TypeWrapper returnType )
    {
        StringBuilder b = new StringBuilder();
        if ( returnType.isResolved() )
        {
            b.append( returnType.getCanonicalName() );
        }
        else
        {
            b.append( "Object" );
        }
        b.append( " " ).append( EVAL_NAME ).append( "(" );
        for ( int i = 0; i < paramList.size(); i++ )
        {
            P param = paramList.get( i );
            b.append( "final " );
            TypeWrapper paramTypeWrapper = getParamType( param );
            if ( paramTypeWrapper.isResolved() )
            {
                b.append( paramTypeWrapper.getCanonicalName() );
            }
            else
            {
                b.append( "Object" );
            }
            b.append( " " ).append( getParamName( param ) );
            if ( i < paramList.size() - 1 )
            {
                b.append( ", " );
            }
        }
        b.append( ")" );

        return b.toString();
    }
}
