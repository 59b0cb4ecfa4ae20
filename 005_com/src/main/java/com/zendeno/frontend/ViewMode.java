/*
 * Each constant builds the ordered list of sections shown for a profiling session and passes
 * itself to the sections that take a mode. SessionPanel picks the constant from the event bus's
 * agent type and calls createViews again only when the mode changes.
 */
package com.zendeno.frontend;

import com.zendeno.frontend.sections.AbstractSection;
import com.zendeno.frontend.sections.CpuView;
import com.zendeno.frontend.sections.HeapWalkerSection;
import com.zendeno.frontend.sections.MBeanSection;
import com.zendeno.frontend.sections.MemorySection;
import com.zendeno.frontend.sections.MonitorsSection;
import com.zendeno.frontend.sections.ProbesSection;
import com.zendeno.frontend.sections.ThreadsView;
import com.zendeno.frontend.sections.ViewHost;
import com.zendeno.frontend.views.jfr.JfrSection;
import com.zendeno.settings.ProbeCategory;

import java.util.Arrays;
import java.util.List;

public enum ViewMode {
	DEFAULT {
		@Override
		public List<AbstractSection> createViews(FrontendContext ctx) {
			return Arrays.asList(
					new ViewHost(ctx, this),
					new MemorySection(ctx, this),
					new HeapWalkerSection(ctx, this),
					new CpuView(ctx, this),
					new ThreadsView(ctx, this),
					new MonitorsSection(ctx, this),
					new ProbesSection(ctx, ProbeCategory.DATABASES, this),
					new ProbesSection(ctx, ProbeCategory.HTTP_RPC_JEE, this),
					new ProbesSection(ctx, ProbeCategory.JVM_AND_CUSTOM, this),
					new MBeanSection(ctx, this));

		}
	},

	JFR {
		@Override
		public List<AbstractSection> createViews(FrontendContext ctx) {
			// JFR mode puts JfrSection first, which takes no mode argument, and keeps only the JVM
			// and custom probe category.
			return Arrays.asList(
					new JfrSection(ctx),
					new ViewHost(ctx, this),
					new MemorySection(ctx, this),
					new CpuView(ctx, this),
					new ThreadsView(ctx, this),
					new MonitorsSection(ctx, this),
					new ProbesSection(ctx, ProbeCategory.JVM_AND_CUSTOM, this));

		}
	};

	/**
	 * Each call builds new section instances; the fixed-size list from Arrays.asList cannot have
	 * sections added or removed.
	 */
	public abstract List<AbstractSection> createViews(FrontendContext ctx);
}
