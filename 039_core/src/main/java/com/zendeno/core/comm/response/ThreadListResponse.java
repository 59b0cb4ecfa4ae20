package com.zendeno.core.comm.response;

import com.zendeno.core.comm.CommInputStream;
import com.zendeno.core.data.ThreadInfo;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class ThreadListResponse extends ListResponseBase {

	private List<ThreadInfo> threads;

	@Override
	public boolean usesMapping() {
		return true;
	}

	@Override
	public boolean isReady() {
		return true;
	}

	@Override
	public void readFrom(CommInputStream in) throws IOException {
		super.readFrom(in);
		int threadCount = in.readInt();
		if (threadCount > 0) {
			threads = new ArrayList<ThreadInfo>(threadCount);
			for (int i = 0; i < threadCount; i++) {
				ThreadInfo threadInfo = new ThreadInfo();
				threadInfo.readFrom(in);
				threads.add(threadInfo);
			}
		}
	}

	public List<ThreadInfo> getThreads() {
		return threads;
	}
}
