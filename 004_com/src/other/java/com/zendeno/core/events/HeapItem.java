package com.zendeno.core.events;

import com.zendeno.core.heap2.ClassRecord;

import com.zendeno.core.analysis.AbstractHeapAnalysis;
import com.zendeno.core.analysis.FieldVisitor;
import com.zendeno.core.analysis.HeapObjectInfo;
import com.zendeno.core.analysis.RecordHeaderReader;
import com.zendeno.core.analysis.io.PrimitiveReader;
import com.zendeno.core.util.data.collections.LongKeyMap;

import java.io.IOException;
import java.util.ArrayList;

/**
 * Base type for a heap item. This can be either a class definition (the in-memory representation of java.lang.Class),
 * or a regular instance or an array.
 */
public abstract class HeapItem extends HeapObjectBase implements HeapObjectInfo, Cloneable
{
	protected static final DisplayName REFERENCE = new DisplayName("reference");

	/**
	 * Longer string values are cut so that the quoted result holds at most this many characters
	 * plus the two quotes.
	 */
	private static final int MAX_STRING_LENGTH = 10000;

	protected long id;
	protected long retainedSize;
	protected int refCount;
	protected long cachedValue;

	/**
	 * Raw values read by readData; replaced by a fresh list on the first getData call.
	 */
	protected ArrayList<Object> data;
	protected boolean marked;
	private boolean noData;

	/**
	 * Maps class ids to descriptors; replacing it through setCache drops the resolved classDesc
	 * and cachedValue.
	 */
	protected LongKeyMap<ClassRecord> cache;

	protected ClassRecord classDesc;
	private String stringValue;
	private boolean stripped;

	protected int fieldCount;

	protected long dataOffset;

	protected PrimitiveReader stream;

	@Override
	public boolean isStripped()
	{
		return stripped;
	}

	/**
	 * Set before reading, so a failed read is not retried and later calls return whatever data
	 * holds.
	 */
	protected boolean loaded = false;

	protected HeapItem(LongKeyMap<ClassRecord> cache)
	{
		super(null, 0);
		this.cache = cache;
		data = new ArrayList<>();
	}

	protected HeapItem(LongKeyMap<ClassRecord> cache, ItemType type, long refId)
	{
		super(type, refId);
		this.cache = cache;
		data = new ArrayList<>();
	}

	protected abstract void readData(PrimitiveReader is, int flags) throws IOException;

	public abstract void readFields(AbstractHeapAnalysis analysis, AbstractHeapAnalysis.ScanMode scanMode,
									FieldVisitor visitor, boolean withReferences, RecordHeaderReader.RecordHeader recordHeader) throws IOException;

	public abstract String describe(HeapContext context, boolean withQualifiedName);

	public abstract DisplayName getLabel(HeapContext context, boolean withQualifiedName);

	public abstract DisplayName typeName(HeapContext context, boolean showPackage, boolean skipBrackets);

	public abstract String toDisplay(boolean showQualifiedName);

	/**
	 * Returns the <tt>ClassRecord</tt> of this heap item for the given {@link com.zendeno.core.events.HeapContext}.
	 */
	public ClassRecord resolve(HeapContext heapContext)
	{
		return getClassDesc();
	}

	/**
	 * Clears the resolved descriptor and cached value because both depend on the previous cache.
	 */
	public void setCache(LongKeyMap<ClassRecord> cache)
	{
		this.cache = cache;
		classDesc = null;
		cachedValue = 0;
	}

	@Override
	public long getId()
	{
		return id;
	}

	public void setId(long id)
	{
		this.id = id;
	}

	@Override
	public ClassRecord getClassDesc()
	{
		// Resolved lazily and kept; it stays null if the cache has no entry for the class id.
		if (classDesc == null)
		{
			classDesc = cache.get(getClassId());
		}
		return classDesc;
	}

	/**
	 * Returns the data of an object, reading it on first access. The result is just the raw data, further processing
	 * into values is up to the concrete subclass.
	 */
	public ArrayList<Object> getData()
	{
		// Lazy load: seeks the shared stream to dataOffset, so the stream position is changed as a
		// side effect.
		if (!loaded)
		{
			// Items flagged with setNoData cannot be loaded; this throws on every call until the
			// flag is cleared.
			if (noData)
			{
				throw new UnsupportedOperationException("this heap item has no data");
			}
			loaded = true;
			try
			{
				stream.seek(dataOffset);
				data = new ArrayList<>();
				readData(stream, stream.getIndex().getFlags());
			}
			catch (IOException e)
			{
				e.printStackTrace();
				// IO failures are rethrown unchecked, and loaded stays true afterwards.
				throw new RuntimeException(e);
			}
		}
		return data;
	}

	public long getCachedValue()
	{
		return cachedValue;
	}

	@Override
	public long getRetainedSize()
	{
		return retainedSize;
	}

	@Override
	public int getRefCount()
	{
		return refCount;
	}

	public boolean isMarked()
	{
		return marked;
	}

	public void setMarked(boolean marked)
	{
		this.marked = marked;
	}

	public String getValueString()
	{
		return buildValueString(cache);
	}

	@Override
	public Object clone()
	{
		try
		{
			// The clone shares all other fields, including the stream and the cache, with the
			// original.
			HeapItem heapItem = (HeapItem)super.clone();
			// clone data list
			heapItem.data = new ArrayList<Object>(data);
			return heapItem;
		}
		catch (CloneNotSupportedException e)
		{
			e.printStackTrace();
			return null;
		}
	}

	public String getStringValue()
	{
		return stringValue;
	}

	/**
	 * Sets the String value of a java.lang.String instance in quotes. Values longer than 10000 characters are cut to
	 * 9997 characters followed by "...". "null" becomes an empty String.
	 */
	public void setStringValue(String stringValue)
	{
		if (stringValue == null)
		{
			this.stringValue = "";
		}
		else
		{
			// truncate to maximum length and append "...", if necessary
			if (stringValue.length() > MAX_STRING_LENGTH)
			{
				stringValue = stringValue.substring(0, MAX_STRING_LENGTH - 3) + "...";
			}
			this.stringValue = "\"" + stringValue + "\"";
		}
	}

	public boolean isOverflowed()
	{
		return false;
	}

	public boolean isString()
	{
		// A char array always counts as a string; an instance counts only when its class name is
		// java.lang.String.
		return getType() == ItemType.CHAR_ARRAY ||
			   getType() == ItemType.INSTANCE &&
			   getClassDesc().getName().equals("java.lang.String");
	}

	@Override
	public int getFieldCount()
	{
		return fieldCount;
	}

	@Override
	public boolean equals(Object obj)
	{
		// Identity is the id alone, so items with equal ids are equal even if their types differ.
		if (obj instanceof HeapItem)
		{
			return ((HeapItem)obj).id == id;
		}
		return false;
	}

	@Override
	public int hashCode()
	{
		return (int)(id ^ (id >>> 32));
	}

	public void setCachedValue(long cachedValue)
	{
		this.cachedValue = cachedValue;
	}

	public void setNoData(boolean noData)
	{
		this.noData = noData;
	}

	public int getInstanceCount()
	{
		// The id is narrowed to int for the index lookup, so ids above the int range wrap around.
		return stream.getIndex().getInstanceCount((int)id);
	}

	public boolean hasInstances()
	{
		return stream.getIndex().getObjectCount((int)id) > 0;
	}

	@Override
	public String toString()
	{
		return "HeapItemDump{" +
			   "type=" + type +
			   ", classDesc=" + classDesc +
			   ", id=" + id +
			   '}';
	}

	public void setStream(PrimitiveReader stream)
	{
		this.stream = stream;
	}

	/**
	 * @return the count of non-stripped fields for instances and classes, 0 for all other types.
	 */
	public int countNonStripped()
	{
		int nonStrippedFields = 0;
		// Every other type, arrays included, falls through and yields 0.
		switch (getType())
		{
			case INSTANCE:
				ArrayList<ValueKind> fields = getClassDesc().getInstanceFields();
				if (fields != null)
				{
					for (ValueKind valueKind : fields)
					{
						if (!valueKind.isStripped())
						{
							nonStrippedFields++;
						}
					}
				}
				break;
			case CLASS:
				fields = getClassDesc().getStaticFields();
				if (fields != null)
				{
					for (ValueKind valueKind : fields)
					{
						if (!valueKind.isStripped())
						{
							nonStrippedFields++;
						}
					}
				}
				break;
		}
		return nonStrippedFields;
	}

	/**
	 * Returns the {@link com.zendeno.core.events.HeapObjectSource} for a field. For instances, this is an instance field, for arrays an array element.
	 */
	public HeapObjectSource getFieldType()
	{
		// Every non-instance type maps to OBJECT_ARRAY_CONTENT, classes and primitive arrays
		// included.
		return getType() == ItemType.INSTANCE ? HeapObjectSource.INSTANCE_FIELD : HeapObjectSource.OBJECT_ARRAY_CONTENT;
	}

	public void setStripped(boolean stripped)
	{
		this.stripped = stripped;
	}
}
