/*
 * Holds the table name (scanText) and scan description (suffix) that rememberScan stores for a
 * map-reduce job.
 */
package com.zendeno.agent.probe.hooks;

class ScanDescriptor
{
	String     scanText;
	String     suffix;
	final HBaseProbe probe;



	ScanDescriptor(HBaseProbe probe, String tableName, String suffix)
	{
		this.probe = probe;
		scanText = tableName;
		this.suffix = suffix;
	}
}
