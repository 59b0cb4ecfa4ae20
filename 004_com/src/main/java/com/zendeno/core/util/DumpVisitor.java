/*
 * Builds an indented outline of visited ClassDescriptor2 nodes. preVisit writes each name on its
 * own line after the current indent and then deepens it by three spaces. postVisit takes those
 * three spaces back, so each preVisit must be matched by one postVisit.
 */
package com.zendeno.core.util;

import com.zendeno.core.events.ClassDescriptor2;

/**
 * Collects the names of the visited nodes as indented text.
 */
public class DumpVisitor extends NoOpVisitor
{
	private StringBuffer sb = new StringBuffer();

	private int level = 0;

	public boolean appendNode(ClassDescriptor2 e)
	{
		for (int i = 0; i < level; i++)
		{
			sb.append(" ");
		}
		sb.append(e.getName());
		sb.append("\n");
		level += 3;
		return true;
	}

	public void popLevel(ClassDescriptor2 e)
	{
		level -= 3;
	}

	public String getText()
	{
		return sb.toString();
	}

	@Override
	public void postVisit(Object o)
	{
		popLevel((ClassDescriptor2)o);
	}

	@Override
	public boolean preVisit(Object o)
	{
		return appendNode((ClassDescriptor2)o);
	}
}
