package com.zendeno.core.e.aggregate;

import com.zendeno.core.engine.AbstractHeapAnalysis;
import com.zendeno.core.engine.HeapEntry;
import com.zendeno.core.heap2.ClassDump;
import com.zendeno.core.heap2.ClassRecord;
import com.zendeno.core.heap2.FieldInfo;
import com.zendeno.core.heap2.IndexedRef;
import com.zendeno.core.heap2.MethodDump;
import com.zendeno.core.heap2.ReferenceType;
import com.zendeno.core.model.frame.StackFrame;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Map;
import java.util.function.Consumer;

public class NodeBuilder
{

	public interface FieldVisitor
	{

		/**
		 * Visit a reference of a class to the item with the given index.
		 */
		void visit(StackFrame sink, HeapEntry classDesc, int id) throws IOException;

	}

	/**
	 * Return an already existing node or construct a new one for accumulating objects.
	 * @param accumulators the accumulation maps
	 * @param parent the parent node
	 * @param child the key to look up and to copy into a new node
	 * @param assigner a code block that is called with every new node
	 * @return a matching node
	 */
	public static Node getOrCreate(Map<StackFrame, Node> accumulators, Node parent, StackFrame child, Consumer<Node> assigner)
	{
		Node existing = accumulators.get(child);
		if (existing == null)
		{
			// The new node copies the key fields of child, so the walker passed in can be reused
			// for the next lookup.
			existing = new Node(parent, child.getStyleSource(), child.getStartTime(), child.getEndTime(), child.getDepth());
			assigner.accept(existing) ;
			// The node is stored as its own key, which relies on Node comparing equal to the
			// walker state it copied.
			accumulators.put(existing, existing);
		}
		return existing;
	}

	/**
	 * Sets up the walker for an instance field reference.
	 */
	public static void addFieldValue(ReferenceSink walker, long id, ArrayList<FieldInfo> allFields, int index)
	{
		// use the defining class and the id of the field if they are known
		if (allFields != null)
		{
			// Without a defining class, the given id and the raw index are used instead.
			FieldInfo f = allFields.get(index);
			ClassRecord definingClass = f != null ? f.getDefiningClass() : null;
			if (definingClass != null)
			{
				walker.accept(ReferenceType.INSTANCE_FIELD, definingClass.getClassId(), 0,
					f.getId());
				return;
			}
		}

		// otherwise use the given id and the original field index
		walker.accept(ReferenceType.INSTANCE_FIELD, id, 0, index);
	}

	/**
	 * Sets up the walker for every outgoing reference of a class and passes the target index to
	 * the visitor.
	 */
	public static void visitClassFields(AbstractHeapAnalysis session, ReferenceSink walker, ClassDump classDump, FieldVisitor visitor) throws IOException
	{
		ClassRecord classHeader = classDump.getClassDesc();
		ArrayList<FieldInfo> allFields = classHeader.getStaticFields();
		ArrayList<Object> staticRefs = classDump.getValues(session.getHeapReader());

		// Without static field descriptions every value is reported with field index 0, so the
		// fields cannot be told apart.
		if (allFields == null)
		{
			// without static field descriptions, every static value is visited with field index 0
			for (int i = 0; i < staticRefs.size(); i++)
			{
				walker.accept(ReferenceType.STATIC_FIELD, classHeader.getClassId(), 0, 0);
				// A null static value is passed as -1.
				visitor.visit(walker, classDump, toIntOrMinus(staticRefs.get(i)));
			}
		}
		else
		{
			for (int i = 0; i < allFields.size(); i++)
			{
				FieldInfo entry = allFields.get(i);
				// Only object fields are visited; the index i into the static fields must also be
				// valid in staticRefs.
				if (entry.isObjectType())
				{
					walker.accept(ReferenceType.STATIC_FIELD, classHeader.getClassId(), 0, i);
					visitor.visit(walker, classDump, toIntOrMinus(staticRefs.get(i)));
				}
			}
			for (IndexedRef constant : classDump.getFieldRefs())
			{
				walker.accept(ReferenceType.CONSTANT, classHeader.getClassId(), 0, 0);
				visitor.visit(walker, classDump, (int) constant.getObjectId());
			}
			for (MethodDump method : classDump.getMethodRefs())
			{
				walker.accept(ReferenceType.INTERFACES, classHeader.getClassId(), 0, 0);
				visitor.visit(walker, classDump, (int) method.getObjectId());
			}
			// The class loader and superclass references are reported only when field descriptions
			// exist.
			walker.accept(ReferenceType.CLASS_LOADER, classHeader.getClassId(), 0, 0);
			visitor.visit(walker, classDump, (int)classDump.getClassLoaderRef().getObjectId());

			if (classHeader.getSuperClass() != null)
			{
				ClassDump superClass = session.getClassDumpMap().get(classHeader.getSuperClass());
				if (superClass != null)
				{
					walker.accept(ReferenceType.SUPERCLASS, classHeader.getClassId(), 0, 0);
					visitor.visit(walker, classDump, (int)superClass.getIndex());
				}
			}
		}
	}

	/**
	 * Maps null to -1 and otherwise keeps only the low 32 bits.
	 */
	private static int toIntOrMinus(Object value)
	{
		return value == null ? -1 : ((Long) value).intValue();
	}

}
