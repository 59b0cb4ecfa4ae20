package com.zendeno.core.aggregation;

import com.zendeno.core.engine.HeapAnalysis;
import com.zendeno.core.engine.ObjectInfo;
import com.zendeno.core.model.ClassInfo;
import com.zendeno.core.model.ClassObject;
import com.zendeno.core.model.ConstantRef;
import com.zendeno.core.model.FieldDescriptor;
import com.zendeno.core.model.ReferenceType;
import com.zendeno.core.model.SimpleLongValue;
import com.zendeno.core.response.failure.Describable;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Map;
import java.util.function.Consumer;

/**
 * Creates reference nodes, fills {@link RefKey}s with field references and enumerates the
 * references held by class objects.
 */
public class NodeFactory
{

    // region -- Node Creation & Caching

    /**
     * Looks up an existing {@link MergedReference} by node key in the given reference map;
     * if absent, creates a new one, caches it, and returns it.
     *
     * @param refs          the shared map of cached reference nodes
     * @param root          the parent of the node to create/retrieve
     * @param parent        the reference key identifying this node
     * @param nodeReleaser  callback invoked for each newly created node
     * @return the existing or newly-created {@link MergedReference}
     */
    public static MergedReference findOrCreateNode( Map<Describable, MergedReference> refs,
        MergedReference root, Describable parent, Consumer<MergedReference> nodeReleaser )
    {
        // The lookup works because the node is stored under itself, so a key that equals it, such
        // as a RefKey, finds it.
        MergedReference node = refs.get( parent );
        if ( node == null )
            {
            node = new MergedReference( root, parent.getRenderer(), parent.getEstimatedSize(),
                    parent.getRetainedSize(), parent.getDepth() );
            // The callback runs before the node is stored, so it is set up by the time others can
            // find it.
            nodeReleaser.accept( node );
            // The new node, not the key passed in, becomes the map key, so a reused RefKey can be
            // changed afterwards without affecting the map.
            refs.put( node, node );
            }

        return node;
    }

    // endregion

    // region -- RefKey Population

    /**
     * Populates a {@link RefKey} with an instance field reference.
     *
     * <p>If {@code fields} is non-null and the element at {@code pos} has a declaring class,
     * the reference is written as {@code INSTANCE_FIELD(declaringClassId, index)}.
     * Otherwise it is written as {@code INSTANCE_FIELD(fallbackId, pos)}.</p>
     *
     * @param refKey      the key to populate with resolved field information
     * @param fallbackId  fallback value when declaring-class resolution fails
     * @param fields      field descriptors (nullable if not available)
     * @param pos         field position / index
     */
    public static void writeFieldValue( RefKey refKey, long fallbackId, ArrayList<FieldDescriptor> fields, int pos )
    {
        FieldDescriptor field = null;
        if ( fields != null )
            {
            // pos must lie inside fields; an out-of-range value throws instead of falling back.
            field = fields.get( pos );
            if ( field != null )
                {
                ClassInfo containingClass = field.getDeclaringClass();
                if ( containingClass != null )
                    {
                    refKey.set( ReferenceType.INSTANCE_FIELD, containingClass.getClassId(), 0, field.getIndex() );
                    return;
                    }
                }
            }

        // Without a descriptor, the raw position stands in as the index and fallbackId as the
        // class.
        refKey.set( ReferenceType.INSTANCE_FIELD, fallbackId, 0, pos );
    }

    // endregion

    // region -- Class Reference Enumeration

    /**
     * Enumerates all reference-like structures in a {@link ClassObject} and invokes
     * the provided {@link NodeVisitor} for each of them.
     *
     * <p>The method handles two cases:</p>
     * <ol>
     *   <li>When static field descriptors are unavailable, all raw static values are visited.</li>
     *   <li>When descriptors are available, only object-type static fields are visited,
     *       followed by:
     *       <ul>
     *         <li>constant-pool references ({@link ConstantRef})</li>
     *         <li>implemented interfaces ({@link SimpleLongValue})</li>
     *         <li>the class's own {@code ClassLoader} reference</li>
     *         <li>the superclass reference (if present)</li>
     *       </ul>
     *   </li>
     * </ol>
     *
     * @param session      the heap analysis session (provides class-item lookups)
     * @param refKey       reusable key used to build each reference identity
     * @param classObj     the class object whose references are to be enumerated
     * @param visitor      callback receiving {@code (key, classObject, targetObjectId)}
     * @throws IOException if heap data cannot be read
     */
    public static void writeClassRefs( HeapAnalysis session, RefKey refKey, ClassObject classObj, NodeVisitor visitor )
        throws IOException
    {
        ClassInfo classInfo = classObj.getClassInfo();
        ArrayList<FieldDescriptor> staticFields = classInfo.getStaticFields();
        ArrayList<Long> staticValues = classObj.getStaticValues();

        // ── No field descriptors available ──
        if ( staticFields == null )
            {
            // Every raw static value is visited with index 0, so without descriptors all static
            // slots share one key.
            for ( int i = 0; i < staticValues.size(); ++i )
                {
                refKey.set( ReferenceType.STATIC_FIELD, classInfo.getClassId(), 0, 0 );
                visitor.accept( refKey, classObj, NodeFactory.unboxId( staticValues.get( i ) ) );
                }
            }
        // ── Use descriptors to guide enumeration ──
        else
            {
            // Only visit object-type static fields (primitives are skipped)
            for ( int pos = 0; pos < staticFields.size(); ++pos )
                {
                // Assumes staticValues is indexed the same way as staticFields.
                if ( staticFields.get( pos ).isObjectType() )
                    {
                    refKey.set( ReferenceType.STATIC_FIELD, classInfo.getClassId(), 0, pos );
                    visitor.accept( refKey, classObj, NodeFactory.unboxId( staticValues.get( pos ) ) );
                    }
                }

            // Constant-pool references
            for ( ConstantRef constant : classObj.getConstants() )
                {
                refKey.set( ReferenceType.CONSTANT, classInfo.getClassId(), 0, 0 );
                visitor.accept( refKey, classObj, ( int ) constant.getIndex() );
                }

            // Implemented interfaces
            for ( SimpleLongValue iface : classObj.getInterfaces() )
                {
                refKey.set( ReferenceType.INTERFACES, classInfo.getClassId(), 0, 0 );
                visitor.accept( refKey, classObj, ( int ) iface.getValue() );
                }

            // Associated ClassLoader reference
            refKey.set( ReferenceType.CLASS_LOADER, classInfo.getClassId(), 0, 0 );
            // Visited even when the loader value is zero or absent; the visitor has to ignore ids
            // that do not match.
            visitor.accept( refKey, classObj, ( int ) classObj.getClassLoaderRef().getValue() );

            // Superclass reference (nullable)
            if ( classInfo.getSuperClass() != null )
                {
                ClassObject superClassObj = ( ClassObject ) session.getClassItems().get( classInfo.getSuperClass() );
                if ( superClassObj != null )
                    {
                    refKey.set( ReferenceType.SUPERCLASS, classInfo.getClassId(), 0, 0 );
                    visitor.accept( refKey, classObj, ( int ) superClassObj.getObjectId() );
                    }
                }
            }

    }

    // endregion

    // region -- Internal Helpers

    /** Converts a {@code Long} reference to an {@code int} index, handling null as {@code -1}. */
    private static int unboxId( Long value )
    {
        // A null value becomes -1, which is never a valid object id.
        return value == null ? -1 : value.intValue();
    }

    // endregion

    // region -- NodeVisitor

    /**
     * Callback interface invoked for each reference during
     * {@link #writeClassRefs(HeapAnalysis, RefKey, ClassObject, NodeVisitor)} enumeration.
     *
     * @see #writeClassRefs(HeapAnalysis, RefKey, ClassObject, NodeVisitor)
     */
    public interface NodeVisitor
    {
        /**
         * Called once per reference.
         *
         * @param refKey         the identity key for this reference
         * @param objectInfo     the source object that owns this reference
         * @param targetObjectId the target object identifier ({@code -1} for null)
         * @throws IOException if heap data cannot be read during resolution
         */
        void accept( Describable refKey, ObjectInfo objectInfo, int targetObjectId ) throws IOException;
    }

    // endregion
}
