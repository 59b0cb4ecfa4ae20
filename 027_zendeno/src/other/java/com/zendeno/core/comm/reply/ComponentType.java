/*
 * Maps numeric ids to component kinds, some of which are flagged as managed; the one-argument
 * constructor leaves that flag false.
 */
package com.zendeno.core.comm.reply;

public enum ComponentType
{
	NONE(0), SERVLET(1), JSP(2, true), EJB_OBJECT(3, true), EJB_HOME(4, true),
	ANNOTATION_CLASS(50), CUMULATION_CLASS(80);

	private int id;
	private boolean managed;

	/**
	 * Searches all values linearly; an id with no match, such as 5, throws AssertionError.
	 */
	public static ComponentType fromId(int id)
	{
		for(ComponentType type: values()) {
			if(type.getId() == id) {
				return type;
			}
		}
		throw new AssertionError("no component type with id " + id + " found");
	}

	ComponentType(int id)
	{
		this.id = id;
	}

	ComponentType(int id, boolean managed)
	{
		this.id = id;
		this.managed = managed;
	}

	public int getId()
	{
		return id;
	}

	public boolean isManaged()
	{
		return managed;
	}
}
