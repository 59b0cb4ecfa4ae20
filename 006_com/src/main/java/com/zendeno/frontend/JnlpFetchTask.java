/*
 * Wraps JvmLauncher.fetchJnlpDocument for one session as a Callable so it can run under a wait
 * dialog; call returns the JNLP resources element, or null when the fetch fails.
 */
package com.zendeno.frontend;

import com.zendeno.session.Session;

import java.util.concurrent.Callable;

import org.jdom2.Element;

class JnlpFetchTask implements Callable {
	final Session session2;
	final JvmLauncher jvmlauncher;

	JnlpFetchTask(JvmLauncher jvmlauncher, Session session2) {
		this.jvmlauncher = jvmlauncher;
		this.session2 = session2;
	}

	public Element fetchJnlp() {
		return jvmlauncher.fetchJnlpDocument(session2);
	}

	@Override
	public Object call() throws Exception {
		return fetchJnlp();
	}
}
