package app.route;

/**
 * Key made of a source element, a fixed flag, a source group id and a
 * target group id. A null group id is replaced by a default id.
 */
public class EdgeGroupKey
{
	/**
	 * Null group ids are replaced by this value, so equals and hashCode never dereference a null
	 * group.
	 */
	private static final Object DEFAULT_GROUP_ID = "DEFAULT_EDGE_GROUP_ID";
	private Object source;
	private Object sourceGroup;
	private Object targetGroup;
	private boolean fixed;

	/**
	 * Constructs an edge group key with default
	 * source and target group ids and with false fixed flag.
	 *
	 * @param source the source element
	 */
	public EdgeGroupKey(Object source)
	{
		// Because of the default id, a key built with null groups equals a key built without
		// groups.
		this(source, false, DEFAULT_GROUP_ID, DEFAULT_GROUP_ID);
	}

	/**
	 * Constructs an edge group key with false fixed flag.
	 *
	 * @param source the source element
	 * @param sourceGroup the source group id, if this is null
	 *		then it will be substituted by a default value
	 * @param targetGroup the target group id, if this is null
	 *		then it will be substituted by a default value
	 */
	public EdgeGroupKey(Object source, Object sourceGroup, Object targetGroup)
	{
		this(source, false, sourceGroup, targetGroup);
	}

	/**
	 * Constructs an edge group key with default
	 * source and target group ids.
	 *
	 * @param source the source element
	 * @param fixed the fixed flag
	 */
	public EdgeGroupKey(Object source, boolean fixed)
	{
		this(source, fixed, DEFAULT_GROUP_ID, DEFAULT_GROUP_ID);
	}

	/**
	 * Constructs an edge group key.
	 *
	 * @param source the source element
	 * @param fixed the fixed flag
	 * @param sourceGroup the source group id, if this is null
	 *		then it will be substituted by a default value
	 * @param targetGroup the target group id, if this is null
	 *		then it will be substituted by a default value
	 */
	public EdgeGroupKey(Object source, boolean fixed, Object sourceGroup, Object targetGroup)
	{
		this.source=source;
		this.fixed=fixed;
		setSourceGroup(sourceGroup);
		setTargetGroup(targetGroup);
	}
	
	/**
	 * Checks whether this edge group key equals another object. The only way this
	 * method returns true is if
	 * <ol>
	 *	<li>	the other object is non null  
	 * 	<li>	this and the other object belong to the same class
	 *	<li>	both objects agree in all components w.r.t. Object.equals.
	 * </ol>
	 *
	 * @param o the other object
	 */
	public boolean equals(Object o)
	{
		if (this == o)
			return true;
		// The class must match exactly, so an instance of a subclass never equals an EdgeGroupKey.
		if (o == null || getClass() != o.getClass())
			return false;

		EdgeGroupKey that = (EdgeGroupKey) o;

		if (fixed != that.fixed)
			return false;
		// The source is not replaced when null, so it must be non-null for equals and hashCode to
		// work.
		if (!source.equals(that.source))
			return false;
		if (!sourceGroup.equals(that.sourceGroup))
			return false;
		if (!targetGroup.equals(that.targetGroup))
			return false;
		return true;
	}

	/**
	 * Returns a hash code for this key.
	 */
	public int hashCode()
	{
		int result;
		// Every component compared in equals is mixed in here, keeping hashCode consistent with
		// equals.
		result = source.hashCode();
		result = 31 * result + (fixed?1:0);
		result = 31 * result + sourceGroup.hashCode();
		result = 31 * result + targetGroup.hashCode();
		return result;
	}

	/**
	 * Returns the source element.
	 * @return the source element
	 * @see #setSource(Object)
	 */
	public Object getSource()
	{
		return source;
	}

	/**
	 * Sets the source element.
	 * @param source the source element
	 * @see #getSource()
	 */
	public void setSource(Object source)
	{
		// All components are mutable. Changing one while the key sits in a hashed collection
		// leaves it under its old hash, so lookups will miss it.
		this.source=source;
	}

	/**
	 * Returns the source group id.
	 * @return the source group id, the default value if none was given
	 * @see #setSourceGroup(Object)
	 */
	public Object getSourceGroup()
	{
		return sourceGroup;
	}

	/**
	 * Sets the source group id.
	 * @param sourceGroup the source group id, if this is null then 
	 *		it will be substituted by a default value.
	 * @see #getSourceGroup()
	 */
	public void setSourceGroup(Object sourceGroup)
	{
		if (sourceGroup == null)
		{
			sourceGroup=DEFAULT_GROUP_ID;
		}
		this.sourceGroup = sourceGroup;
	}

	/**
	 * Returns the target group id.
	 * @return the target group id, the default value if none was given
	 * @see #setTargetGroup(Object)
	 */
	public Object getTargetGroup()
	{
		return targetGroup;
	}

	/**
	 * Sets the target group id.
	 * @param targetGroup the target group id, if this is null then 
	 *		it will be substituted by a default value.
	 * @see #getTargetGroup()
	 */
	public void setTargetGroup(Object targetGroup)
	{
		if (targetGroup == null)
		{
			targetGroup=DEFAULT_GROUP_ID;
		}
		this.targetGroup = targetGroup;
	}

	/**
	 * Returns the fixed flag.
	 * @return the fixed flag
	 * @see #setFixed(boolean)
	 */
	public boolean isFixed()
	{
		return fixed;
	}

	/**
	 * Sets the fixed flag.
	 * @param fixed the fixed flag
	 * @see #isFixed()
	 */
	public void setFixed(boolean fixed)
	{
		this.fixed = fixed;
	}

	public String toString()
	{
		StringBuffer buffer = new StringBuffer();
		buffer.append("[ID=").append(source).append(" groupIDs=")
			.append(sourceGroup).append(",").append(targetGroup)
			.append(" fixed=").append(fixed).append("]");
		return buffer.toString();
	}
}
