package com.zendeno.core.messages.parameters;

/**
 * Ways to choose the referenced objects. Each one carries a display label, a retained flag and a
 * size column name.
 */
public enum ReferencedObjectsType
{

	/**
	 * Of the three, only TRANSITIVE_RETAINED uses the retained size column. Both direct kinds use
	 * shallow size, even when retained is true.
	 */
	DIRECT_ALL(
			"Directly referenced",
			false,
			"Shallow Size"),
	DIRECT_RETAINED(
			"Both directly referenced and retained",
			true,
			"Shallow Size"),
	TRANSITIVE_RETAINED(
			"Retained",
			true,
			"Retained Size");

	private String label;
	private boolean retained;

	/** The name of the size column that is appropriate for the objects of this group. */
	private final String sizeLabel;

	ReferencedObjectsType(String label, boolean retained, String sizeLabel)
	{
		this.label = label;
		this.retained = retained;
		this.sizeLabel = sizeLabel;
	}

	public boolean isRetained()
	{
		return retained;
	}

	/**
	 * The name of the size column that is appropriate for the objects of this group:
	 * "Shallow Size" or "Retained Size"
	 */
	public String getSizeLabel()
	{
		return sizeLabel;
	}

	/**
	 * Returns the display label, so showing the enum in a UI or in string concatenation gives the
	 * label text rather than the constant name.
	 */
	@Override
	public String toString()
	{
		return label;
	}
}
