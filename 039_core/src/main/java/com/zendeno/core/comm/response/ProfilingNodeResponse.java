package com.zendeno.core.comm.response;

import com.zendeno.core.comm.CommInputStream;
import com.zendeno.core.data.ExtendedProfile;
import com.zendeno.core.data.Profile;

import java.io.IOException;

public class ProfilingNodeResponse extends ResponseBase {
	private Profile node;

	public Profile getNode() {
		return node;
	}

	@Override
	public void readFrom(CommInputStream in) throws IOException {
		super.readFrom(in);
		if (in.readByte() == 1) {
			if (useExtendedNode()) {
				node = new ExtendedProfile();
			} else {
				node = new Profile();
			}
			node.readFrom(in);
		}
	}

	protected boolean useExtendedNode() {
		return false;
	}

	@Override
	public boolean usesMapping() {
		return false;
	}

	@Override
	public boolean isReady() {
		return false;
	}
}
