/*
 * Describes a profiled node by an integer id and a name. Equality and hashing rest on the id
 * alone, and a node writes itself to a DataOutput as its id followed by a length-limited name.
 */
package com.zendeno.agent.probe;

import com.zendeno.agent.util.FileContentReader;

import java.io.DataOutput;
import java.io.IOException;
import java.io.Serializable;
import java.io.UTFDataFormatException;

public final class ProfileNode implements Serializable{

	public static final int DEFAULT_MAX_LENGTH = 8192;
	private static int maxLength = DEFAULT_MAX_LENGTH;

	/**
	 * The ids MAX_ID and JUMP_ID are taken by the two shared placeholder nodes below.
	 */
	public static final int MAX_ID = 0x7fffffff;
    public static final int JUMP_ID = MAX_ID - 1;

	// a dummy descriptor for consolidated entries
	public static final ProfileNode CONSOLIDATED_ENTRIES = new ProfileNode(MAX_ID, "[Consolidated entries]");

	// a dummy descriptor for jump entries
	public static final ProfileNode JUMP_ENTRY = new ProfileNode(JUMP_ID, "[Jump]");

	private int id;

	private String name;

    private boolean flag;

	public ProfileNode(int id, String name) {
		this.id = id;
		this.name = name;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public int getId() {
		return id;
	}

    public boolean isFlag() {
        return flag;
    }

    public void setFlag(boolean flag) {
        this.flag = flag;
    }

	/**
	 * Two nodes with the same id are equal even when their names or flags differ.
	 */
	public boolean equals(Object o)
	{
		if (this == o)
		{
			return true;
		}
		if (o == null || getClass() != o.getClass())
		{
			return false;
		}

		ProfileNode that = (ProfileNode) o;

		return id == that.id;
	}

	public int hashCode()
	{
		return id;
	}


	public void write(DataOutput dataOutput) throws IOException
	{
		dataOutput.writeInt(id);
		writeString(dataOutput, name);
	}

	/**
	 * A null name is written as "<null>", and a longer name is cut to maxLength chars, so 10000
	 * chars become 8192. writeUTF still fails when the modified UTF-8 encoding exceeds 65535
	 * bytes, which multi-byte chars can cause; the catch then writes the truncateForUtf result
	 * instead.
	 */
	public static void writeString(DataOutput dataOutput, String name) throws IOException
	{
		if (name == null) {
			name = "<null>";
		}
		try
		{
			if (name.length() > maxLength) {
				dataOutput.writeUTF(name.substring(0, maxLength));
			} else {
				dataOutput.writeUTF(name);
			}
		}
		catch (UTFDataFormatException e)
		{
			dataOutput.writeUTF(FileContentReader.truncateForUtf(name));
		}
	}

   public String toString()
    {
        return name;
    }

    public static int getMaxLength() {
        return maxLength;
    }

    /**
     * Values above 65535 are capped, so 70000 becomes 65535, matching the writeUTF length limit.
     */
    public static void setMaxLength(int maxLength) {
        if (maxLength > 65535) {
            ProfileNode.maxLength = 65535;
        } else {
            ProfileNode.maxLength = maxLength;
        }
    }
}
