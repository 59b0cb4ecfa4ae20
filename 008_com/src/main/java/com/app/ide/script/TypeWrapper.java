/*
 * Describes a type either by a loaded Class, called resolved, or only by its name string, called
 * unresolved, so generated code can name types known only by name. Each accessor answers from the
 * Class when resolved and from the name otherwise; the constants cover types used often.
 */
package com.app.ide.script;

public class TypeWrapper
{
    public static final TypeWrapper VOID_TYPE = new TypeWrapper( Void.TYPE );
    public static final TypeWrapper BOOLEAN_TYPE = new TypeWrapper( Boolean.TYPE );
    public static final TypeWrapper OBJECT_TYPE = new TypeWrapper( Object.class );
    public static final TypeWrapper THROWABLE_TYPE = new TypeWrapper( Throwable.class );
    public static final TypeWrapper CLASS_TYPE = new TypeWrapper( Class.class );
    public static final TypeWrapper CLASS_LOADER_TYPE = new TypeWrapper( ClassLoader.class );
    public static final TypeWrapper STRING_TYPE = new TypeWrapper( String.class );

    /**
     * type is set only by the Class constructor and typeName only by the String one; isResolved
     * tests type.
     */
    private Class<?> type;
    private String typeName;

    public TypeWrapper( Class<?> type )
    {
        this.type = type;
    }

    public TypeWrapper( String typeName )
    {
        this.typeName = typeName;
    }

    public Class<?> getType()
    {
        return this.type;
    }

    public String getTypeName()
    {
        return isResolved() ? this.type.getName() : this.typeName;
    }

    public boolean isResolved()
    {
        return this.type != null;
    }

    public String getCanonicalName()
    {
        return isResolved() ? this.type.getCanonicalName() : this.typeName;
    }

    public String getSimpleName()
    {
        // Unresolved example: "com.x.Foo" gives "Foo"; a name without dots is returned whole,
        // since lastIndexOf gives -1.
        return isResolved() ? this.type.getSimpleName() : this.typeName.substring(this.typeName.lastIndexOf(".") + 1);
    }

    public boolean isArray()
    {
        return isResolved() ? this.type.isArray() : this.typeName.contains("[]");
    }

    public String getBaseName()
    {
    	String name = getCanonicalName();
        // Example: a String array has canonical name "java.lang.String[]", which becomes "String";
        // every "[]" pair is removed.
        return name.substring(name.lastIndexOf(".") + 1).replaceAll("\\[\\]", "");
    }

    @Override
    public boolean equals( Object o )
    {
        if ( this == o )
        {
            return true;
        }
        if ( ( o == null ) || ( getClass() != o.getClass() ) )
        {
            return false;
        }
        TypeWrapper classWrapper = (TypeWrapper)o;

        // A resolved wrapper compares Classes and an unresolved one compares names, so a resolved
        // and an unresolved wrapper for the same type are not equal.
        if ( isResolved() )
        {
            return this.type.equals( classWrapper.type );
        }
        return this.typeName.equals( classWrapper.typeName );
    }

    @Override
    public int hashCode()
    {
        // Combines both fields so hashes agree with equals for either kind.
        int result = this.type != null ? this.type.hashCode() : 0;
        result = 31 * result + ( this.typeName != null ? this.typeName.hashCode() : 0 );
        return result;
    }

    public boolean isPrimitive()
    {
        return ( isResolved() ) && (this.type.isPrimitive());
    }

    @Override
    public String toString()
    {
        return "ClassWrapper{" + ( isResolved() ? this.type : "unresolved='" + this.typeName + '\'' ) + '}';
    }
}
