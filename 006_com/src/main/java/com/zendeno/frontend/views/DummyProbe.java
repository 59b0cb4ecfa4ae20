/*
 * Minimal Probe3 subclass whose class name is the fixed string "dummy"; ProbesView.getSections
 * builds wizard views from it.
 */
package com.zendeno.frontend.views;

import com.zendeno.agent.probe.Probe3;

class DummyProbe extends Probe3
{
	final ProbesView view;

	DummyProbe(ProbesView view)
	{
		this.view = view;
	}

	@Override
	public String getProbeClassName()
	{
		return "dummy";
	}
}
