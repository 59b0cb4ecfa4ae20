package com.welneria.obf.graphlib.io.graphml.output;

/**
	 * An adapter for listening to events encountered while writing
	 * a GraphML document.
	 */
	public class GraphMLListenerAdapter implements GraphMLListener{

		/**
		 * Called once, after the XML document has started and before the root element.
		 */
		public void beforeDocument(WriteEvent event) throws WriteException {
			//no-op
		}
		public void afterDocument(WriteEvent event) throws WriteException {
			//no-op
		}

		public void beforeNode(WriteEvent event) throws WriteException {
			//no-op
		}

		public void afterNode(WriteEvent event) throws WriteException {
			//no-op
		}
		public void beforeEdge(WriteEvent event) throws WriteException {
			//no-op
		}
		public void afterEdge(WriteEvent event) throws WriteException {
			//no-op
		}

		public void beforePort(WriteEvent event) throws WriteException {
			//no-op
		}
		public void afterPort(WriteEvent event) throws WriteException {
			//no-op
		}

		public void beforeGraph(WriteEvent event) throws WriteException {
			//no-op
		}
		public void afterGraph(WriteEvent event) throws WriteException {
			//no-op
		}
		/**
		 * Called right after the root graphml start element, before the header comment and keys.
		 */
		public void beforeGraphML(WriteEvent event) throws WriteException {
			//no-op
		}

		public void afterGraphML(WriteEvent event) throws WriteException {
			//no-op
		}
		/**
		 * Called only for data elements that are actually written, not for items that omit data.
		 */
		public void beforeData(WriteEvent event) throws WriteException {
			//no-op
		}

		public void afterData(WriteEvent event) throws WriteException {
			//no-op
		}
		/**
		 * Called after the key's attributes are written and before its content.
		 */
		public void beforeKey(WriteEvent event) throws WriteException {
			//no-op
		}

		public void afterKey(WriteEvent event) throws WriteException {
			//no-op
		}

	}
