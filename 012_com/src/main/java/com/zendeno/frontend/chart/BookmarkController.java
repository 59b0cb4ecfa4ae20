/*
 * Declares the bookmark operations a graph view relies on: looking them up by pixel or range,
 * adding, editing, renaming and deleting them, checking an index, and writing HTML.
 */
package com.zendeno.frontend.chart;

import com.zendeno.core.model.ProfileNode;

import java.io.File;
import java.io.PrintWriter;
import java.util.List;

public interface BookmarkController
{
	public void writeHtml(PrintWriter out, File file);
	public String getLabel(int index) ;
	public ProfileNode getBookmark(int x, int yDiff);
	public List getBookmarks(int min, int max);
	public void addBookmark(int x);
	public void editBookmark(ProfileNode node);
	public void deleteBookmark(ProfileNode node) ;
	public boolean canBookmark(int index) ;
	public void renameBookmark(ProfileNode node) ;
}
