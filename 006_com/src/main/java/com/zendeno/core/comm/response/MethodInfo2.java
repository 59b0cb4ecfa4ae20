/*
 * Decodes one method dependency record: method name, signature, defining class id, then the ids of
 * dependent classes. LoadInfo resolves both kinds of id through its class-name table when
 * comparing filters.
 */
package com.zendeno.core.comm.response;

import com.zendeno.agent.serial.DataReader;
import com.zendeno.core.cache.StoreFactory;
import com.zendeno.core.collections.api.store.StoreBase;

import java.io.IOException;

class MethodInfo2
{
	String methodName;
	String methodSignature;
	long definingClassId;
	StoreBase dependentClasses;

	MethodInfo2(DataReader reader) throws IOException
	{
		methodName = reader.readUTF();
		methodSignature = reader.readUTF();
		definingClassId = reader.readId();
		// The int is passed to StoreFactory.createStore; the ids themselves follow as a
		// boolean-prefixed sequence ended by false.
		dependentClasses = StoreFactory.createStore(reader.readInt());
		while (reader.readBoolean())
		{
			dependentClasses.add(reader.readId());
		}
	}

	@Override
	public String toString()
	{
		return "MethodInfo{" +
				"methodName='" + methodName + '\'' +
				", methodSignature='" + methodSignature + '\'' +
				", definingClassId=" + definingClassId +
				", dependentClasses=" + java.util.Arrays.toString(dependentClasses.toArray()) +
				'}';
	}
}
