/*
 * Identifies a heap entry by a FieldType kind and a numeric class id, and turns that pair into a
 * readable type name. getName resolves lazily through a ClassLookup and caches the text in name,
 * trying again while the cached text starts with "<unknown". computeName chooses the text by kind
 * and consults the lookup only for INSTANCE and non-zero OBJECT_ARRAY ids. read and write move the
 * kind as a short, then the id, and writeEmpty writes that layout with zeros.
 */
package com.zendeno.core.heap;

import com.zendeno.api.platform.connection.Connection;
import com.zendeno.api.platform.descriptors.Descriptor;
import com.zendeno.agent.util.CommandReader;
import com.zendeno.core.util.collections.lookup.ClassLookup;
import com.zendeno.core.comm.CommandArgs;
import com.zendeno.core.comm.CommandWriter;
import com.zendeno.core.comm.connection.ProfilerConnection;

import java.io.IOException;

import net.sf.retrotranslator.runtime.java.lang._Long;

public class ArrayClassInfo
    implements CommandArgs
{
    protected FieldType kind;
    protected long id;
    private String name;

    public ArrayClassInfo()
    {
    }

    public ArrayClassInfo( FieldType kind, Long id )
    {
        this.kind = kind;
        this.id = id;
    }

    /**
     * Copy constructor; a null source leaves kind null and id 0.
     */
    public ArrayClassInfo( ArrayClassInfo histoEntry )
    {
        if ( histoEntry != null )
        {
            this.kind = histoEntry.getKind();
            this.id = histoEntry.getId();
        }
    }

    public long getId()
    {
        return this.id;
    }

    public FieldType getKind()
    {
        return this.kind;
    }

    public void setKind( FieldType fieldType )
    {
        this.kind = fieldType;
    }

    public void setId( Long id )
    {
        this.id = id;
    }

    /**
     * The connection must be a ProfilerConnection, or the cast throws ClassCastException.
     */
    public Descriptor getDescriptor( Connection connection )
    {
        return ( ( ProfilerConnection ) connection ).getDescriptor( this.kind, _Long.valueOf( this.id ) );
    }

    public String getName( ClassLookup<ClassInfo> commonClassRecordMap )
    {
        // Resolves when nothing is cached or the cached text is an unknown placeholder, so a later
        // call with a fuller lookup can replace it; an INSTANCE kind with a null lookup is left
        // unresolved and the current name, possibly null, is returned.
        if ( ( this.name == null || this.name.startsWith( "<unknown" ) ) && ( kind != FieldType.INSTANCE || commonClassRecordMap != null ) )
            resolveName(commonClassRecordMap);

        return this.name;
    }

    public void resolveName( ClassLookup<ClassInfo> commonClassRecordMap )
    {
        this.name = computeName( commonClassRecordMap );
    }

    public void setName( String name )
    {
        this.name = name;
    }

    public boolean equals( Object obj )
    {
        if ( obj instanceof ArrayClassInfo )
        {
            ArrayClassInfo histoEntry = ( ArrayClassInfo ) obj;
            // Primitive kinds compare by kind alone, so two BYTE entries with different ids are
            // equal; any other kind also needs matching ids.
            return histoEntry.kind == this.kind &&
                   ( this.kind.isPrimitive() || histoEntry.id == this.id );
        }

        return false;
    }

    public int hashCode()
    {
        // Folds the 64-bit id into 32 bits by xoring its high half into its low half.
        return ( ( int ) ( this.id ^ ( this.id >> 32 ) ) );
    }

    public void write( CommandWriter commandWriter )
        throws IOException
    {
        commandWriter.writeShort( this.kind.getId() );
        commandWriter.writeId( this.id );
    }

    public void read( CommandReader commandReader )
        throws IOException
    {
        // Reads the kind as a short, the same width write uses, and maps it through
        // FieldType.fromId.
        this.kind = FieldType.fromId( commandReader.readShort() );
        this.id = commandReader.readId();
    }

    public static void writeEmpty( CommandWriter commandWriter )
        throws IOException
    {
        commandWriter.writeShort( 0 );
        commandWriter.writeId( 0 );
    }

    private String computeName( ClassLookup<ClassInfo> commonClassRecordMap )
    {
        ClassInfo classInfo;
        String className = "";

        switch ( this.kind )
        {
            case INSTANCE:
                classInfo = commonClassRecordMap.findClass( getId() );
                if ( classInfo == null )
                    className = "<unknown class>";
                else
                    className = classInfo.getDisplayName();
                break;

            case CLASS:
                className = "java.lang.Class";
                break;

            case OBJECT_ARRAY:
                // An OBJECT_ARRAY with id 0 gets a generic array name without any lookup.
                if ( this.id == 0L )
                {
                    className = "<class>[ ]";
                    break;
                }

                // A found class gives its array display name; an unfound id gives "<unknown
                // class>[ ]", which getName will try again to resolve.
                classInfo = commonClassRecordMap.findClass( getId() );
                if ( classInfo == null )
                    className = "<unknown class>[ ]";
                else
                    className = classInfo.getArrayDisplayName();

                break;

            case BOOLEAN:
                className = "boolean[ ]";
                break;

            case BYTE:
                className = "byte[ ]";
                break;

            case CHAR:
                className = "char[ ]";
                break;

            case DOUBLE:
                className = "double[ ]";
                break;

            case FLOAT:
                className = "float[ ]";
                break;

            case INT:
                className = "int[ ]";
                break;

            case LONG:
                className = "long[ ]";
                break;

            case SHORT:
                className = "short[ ]";
                break;
            default:
                className = "<unknown type>";
        }

        return className;
    }

    public boolean isNonClassObject( ClassLookup<ClassInfo> lookup )
    {
        // True for an INSTANCE entry whose resolved name is not java.lang.Class; calling getName
        // may resolve and cache the name as a side effect.
        return kind == FieldType.INSTANCE && !getName( lookup ).equals( "java.lang.Class" );
    }
}
