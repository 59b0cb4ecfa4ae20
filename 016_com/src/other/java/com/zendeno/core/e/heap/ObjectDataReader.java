/*
 * Reads an object item from the dump stream. dumpTo reads the header (class, id, and a
 * version-dependent parent, declared size and extra count) and saves where the body starts. It
 * then either skips the body with readInstanceData or hands it to visitReferences when a
 * serializer is given. loadData reads the body into primitives, references and values.
 * describeClass and skipValues share the rule for which field values are present: every field when
 * hasValues is set, otherwise only object-typed ones. Subclasses can override those two methods to
 * change the value layout.
 */
package com.zendeno.core.e.heap;

import com.zendeno.core.dump.ClassDump;
import com.zendeno.core.dump.FieldInfo;
import com.zendeno.core.dump.FieldRef;
import com.zendeno.core.dump.MethodRef;
import com.zendeno.core.io.cache.DumpCache;
import com.zendeno.core.io.DumpEvent;
import com.zendeno.core.io.DumpWriter;
import com.zendeno.core.io.Serializer;

import java.io.IOException;

public class ObjectDataReader extends ClassDump
{
	public ObjectDataReader()
	{
		super(null);
	}

	@Override
	public void dumpTo(DumpWriter outputWriter, DumpWriter.Visitor visitor, Serializer serializer, boolean calculateReachability, DumpEvent.Listener listener) throws IOException
	{
		stream = outputWriter.getStream();
		classDesc2 = outputWriter.resolveClass(stream.readId());
		objectId = stream.readLongId();
		// From version 41 the parent id and extra count appear only when the writer says so;
		// before that all three are always present.
		if (outputWriter.getVersion() >= 41)
		{
			if (outputWriter.hasParents())
				parentId = outputWriter.resolveObject(stream.readId());
			declaredSize = stream.readInt();
			if (outputWriter.hasExtraCount())
				extraCount = stream.readInt();
		}
		else
		{
			parentId = outputWriter.resolveObject(stream.readId());
			declaredSize = stream.readInt();
			extraCount = stream.readInt();
		}
		position = stream.getPosition();
		loaded = false;

		if (serializer == null)
			readInstanceData();
		else
			visitReferences(serializer);
	}

	private void readInstanceData() throws IOException
	{
		// Skips the body field by field: one id, a count used only to reserve space, a counted run
		// of ids, then boolean-led entries of an id plus 4 bytes each (12 bytes with 8-byte ids).
		stream.skipBytes(stream.getIdSize());
		int count = stream.readInt();
		if (count > 0)
			getClassDesc().reserve(count);
		int referenceCount = stream.readInt();
		stream.skipBytes(referenceCount * stream.getIdSize());

		while (stream.readBoolean())
			stream.skipBytes(stream.getIdSize() + 4);

		hasValues = stream.readBoolean();

		skipValues();
	}

	@Override
	protected void loadData(DumpCache cache, int refFormatSize) throws IOException
	{
		// Clears earlier results so loading again does not append duplicates.
		values.clear();
		references.clear();
		primitives.clear();

		context.load(cache);

		int classSize = stream.readInt();
		if (classSize > 0)
			getClassDesc().reserve(classSize);

		int primitiveCount = stream.readInt();
		for (int i = 0; i < primitiveCount; i++)
		{
			MethodRef primitive = new MethodRef();
			primitive.readFromStream(cache);
			primitives.add(primitive);
		}

		while (stream.readBoolean())
		{
			FieldRef reference = new FieldRef();
			reference.readFromStream(cache);
			references.add(reference);
		}

		hasValues = stream.readBoolean();

		describeClass();
	}

	protected void describeClass() throws IOException
	{
		for (int i = 0; i < getClassDesc().getFields().size(); i++)
		{
			FieldInfo field = (FieldInfo) getClassDesc().getFields().get(i);
			// Absent primitive values still get a null entry, so each field keeps its own index in
			// values.
			if (!hasValues && !field.isObjectType())
			{
				values.add(null);
				continue;
			}

			Object value = field.readValue(stream);
			// A primitive value is always read, so the stream stays aligned, but it is kept only
			// when the reader has data.
			if (field.isObjectType() || stream.getReader().hasData())
				values.add(value);
			else
				values.add(null);
		}
	}

	protected void skipValues() throws IOException
	{
		for (int i = 0; i < getClassDesc().getFields().size(); i++)
		{
			FieldInfo field = (FieldInfo) getClassDesc().getFields().get(i);
			if (hasValues || field.isObjectType())
				field.skipValue(stream);
		}
	}
}
