/*
 * Groups histogram cells into per-package totals. For J2EE_COMPONENTS, groupByPackage keeps only
 * the cells whose looked-up class has a component kind; for PACKAGE, it returns one PackageStats
 * per package name in first-seen order, each summing its cells and keeping them as members; for
 * any other level, it returns the input unchanged. packageOf derives the name, with bracketed
 * labels for arrays and the default package, and an optional factory builds a TableModel for each
 * group.
 */
package com.zendeno.core.heap;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;

import javax.swing.table.TableModel;

import com.zendeno.core.util.collections.lookup.ClassLookup;
import com.zendeno.core.comm.commands.GroupingLevel;
import com.zendeno.core.comm.data.ComponentType;

public class PackageStats
    extends HeapValueRecord
{
    private static final String DEFAULT_PACKAGE_LABEL = "[default package]";
    private static final String PRIMITIVE_ARRAYS_LABEL = "[primitive arrays]";
    private static final String ARRAYS_LABEL = "[arrays]";
    private String packageName;
    private ArrayList<HeapValueRecord> members = new ArrayList<HeapValueRecord>();
    private TableModel tableModel;

    public static ArrayList<? extends HeapValueRecord> groupByPackageList( ArrayList<? extends HeapValueRecord> list, GroupingLevel groupingLevel, ClassLookup<ClassInfo> classLookup, TableModelFactory tableModelFactory, boolean mergeArrays )
    {
        // The cast holds because groupByPackage returns either a new ArrayList or this same list,
        // which is already an ArrayList.
        return ( ArrayList<? extends HeapValueRecord> ) groupByPackage( list, groupingLevel, classLookup, tableModelFactory, mergeArrays );
    }

    public static Collection<? extends HeapValueRecord> groupByPackage( Collection<? extends HeapValueRecord> collection, GroupingLevel groupingLevel, ClassLookup<ClassInfo> classLookup, TableModelFactory tableModelFactory, boolean mergeArrays )
    {
        if ( groupingLevel == GroupingLevel.J2EE_COMPONENTS )
        {
            ArrayList<HeapValueRecord> result = new ArrayList<HeapValueRecord>();

            for ( HeapValueRecord histoCell : collection )
            {
                ClassInfo classInfo = classLookup.findClass( histoCell.getId() );
                if ( classInfo != null && classInfo.getKind() != ComponentType.NONE )
                {
                    result.add( histoCell );
                }
            }

            return result;
        }

        else if ( groupingLevel == GroupingLevel.PACKAGE )
        {
            ArrayList<PackageStats> result = new ArrayList<PackageStats>();
            HashMap<String,PackageStats> packageStatsMap = new HashMap<String,PackageStats>();

            for ( HeapValueRecord histoCell : collection )
            {
                String packageName;
                if ( histoCell.getKind() == FieldType.CLASS )
                    packageName = "java.lang"; // force java.lang.Class into package java.lang
                else
                {
                    ClassInfo classInfo = classLookup.findClass( histoCell.getId() );
                    packageName = packageOf( classInfo, mergeArrays );
                }

                if ( packageName == null )
                    continue;

                // A group is appended to result only when first created, so result keeps
                // first-seen order while the map finds the group by name.
                PackageStats packageStats = packageStatsMap.get( packageName );
                if ( packageStats == null )
                {
                    packageStats = new PackageStats( packageName );
                    packageStatsMap.put( packageName, packageStats );
                    result.add( packageStats );
                }

                packageStats.accumulate( histoCell );
            }

            // Models are built only after all cells are grouped, so each factory call sees its
            // group's full member list.
            if ( tableModelFactory != null )
                attachTableModels( result, tableModelFactory );

            return result;
	    }
	    
        return collection;
    }

    private static void attachTableModels( ArrayList<PackageStats> list, TableModelFactory tableModelFactory )
    {
        for ( PackageStats packageStats : list )
        {
            packageStats.tableModel = tableModelFactory.create( packageStats.members );
        }
    }

    /**
     * With no dot, a name containing "[L" goes to the default package, any other '[' marks a
     * primitive array, and anything else is the default package. With a dot, the text before the
     * last dot is used, minus everything up to its last "[L", e.g. "[[Ljava.util.Map;" gives
     * "java.util". A null class goes under an array label chosen by mergeArrays.
     */
    private static String packageOf( ClassInfo classInfo, boolean mergeArrays )
    {
        if ( classInfo != null )
        {
            String className = classInfo.getName();
            int lastDotPos = className.lastIndexOf( '.' );
            if ( lastDotPos == -1 )
            {
                /*
                 * no package specified. decide if it's a primitive or reference
                 * type by the array decl appended (if any)
                 */
                int refTypePos = className.indexOf( "[L" );
                if ( refTypePos > -1 )
                    return DEFAULT_PACKAGE_LABEL;

                if ( className.indexOf( '[' ) != -1 )
                    return mergeArrays ? ARRAYS_LABEL : PRIMITIVE_ARRAYS_LABEL;
                else
                    return DEFAULT_PACKAGE_LABEL;
            }
            else
            {
                String packageName = className.substring( 0, lastDotPos );
                int lastRefPos = packageName.lastIndexOf( "[L" );
                if ( lastRefPos == -1 )
                    return packageName;
                else
                    return packageName.substring( lastRefPos + 2 );
            }
        }
        else
        {
            return mergeArrays ? ARRAYS_LABEL : PRIMITIVE_ARRAYS_LABEL;
        }
    }

    public PackageStats( String packageName )
    {
        this.packageName = packageName;
    }

    /**
     * Returns the package label whatever the lookup; resolveName does nothing, so the label is
     * never replaced.
     */
    public String getName( ClassLookup<ClassInfo> commonClassRecordMap )
    {
        return this.packageName;
    }

    public void resolveName( ClassLookup<ClassInfo> commonClassRecordMap )
    {
    }

    /**
     * Compares package names only, ignoring kind, id and totals; hashCode hashes the same name, so
     * the two stay consistent.
     */
    public boolean equals( Object obj )
    {
        if ( obj instanceof PackageStats )
            return ( ( PackageStats ) obj ).packageName.equals( this.packageName );

        return false;
    }

    public int hashCode()
    {
        return this.packageName.hashCode();
    }

    public List<HeapValueRecord> getMembers()
    {
        return this.members;
    }

    public TableModel getTableModel()
    {
        return this.tableModel;
    }

    /**
     * Adds count and size through the parent, then records the cell, so the members and the totals
     * stay in step.
     */
    public void accumulate( HeapValueRecord histoCell )
    {
        super.accumulate( histoCell );
        this.members.add( histoCell );
    }

    /**
     * Matches either array label, so callers need not know which mergeArrays setting produced the
     * group.
     */
    public static boolean isArrayLabel( String name )
    {
        return PRIMITIVE_ARRAYS_LABEL.equals( name ) || ARRAYS_LABEL.equals( name );
    }

    public static boolean isDefaultPackageLabel( String name )
    {
        return DEFAULT_PACKAGE_LABEL.equals( name );
    }

    /**
     * Receives each group's own members list rather than a copy.
     */
    public interface TableModelFactory
    {
        public TableModel create( ArrayList<HeapValueRecord> member );
    }
}
