// Stand-in for the JBuilder OpenTools API, which only the JBuilder host supplies.
package com.borland.jbuilder.jot;

import com.borland.primetime.vfs.Url;

/**
 * The source or class file a class comes from.
 */
public interface JotFile {

    Url getUrl();
}
