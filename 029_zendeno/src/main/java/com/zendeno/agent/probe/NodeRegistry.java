/*
 * Maps int ids to ProbeDescriptor nodes and optionally to pooled strings. NodeRegistryImpl creates
 * nodes on first request; AdditionalDataRegistry forwards all node calls to another registry and
 * adds its own index-to-string pool.
 */
package com.zendeno.agent.probe;

import it.unimi.dsi.fastutil.ints.Int2ObjectOpenHashMap;
import it.unimi.dsi.fastutil.ints.Int2ObjectMap;
public interface NodeRegistry {
	ProbeDescriptor getNode(int nodeId);

	void setNodeName(int id, String name);

	ProbeDescriptor getNodeByName(String className);

	/**
	 * Registries without a pool report every index as absent.
	 */
	default String getFromAdditionalDataPool(int index) {
		return null;
	}

	class NodeRegistryImpl implements NodeRegistry {
		protected Int2ObjectMap<ProbeDescriptor> nodes = new Int2ObjectOpenHashMap<>();

		@Override
		public ProbeDescriptor getNode(int nodeId) {
			// Never returns null: an unknown id gets a new unnamed descriptor that is stored, so a
			// later setNodeName names that same object.
			ProbeDescriptor node = nodes.get(nodeId);
			if (node == null) {
				node = new ProbeDescriptor(nodeId, null);
				nodes.put(nodeId, node);
			}
			return node;
		}

		@Override
		public void setNodeName(int id, String name) {
			getNode(id).setName(name);
		}

		@Override
		public ProbeDescriptor getNodeByName(String className) {
			// Lookup by name is not supported by this implementation.
			throw new UnsupportedOperationException();
		}
	}

	class AdditionalDataRegistry implements NodeRegistry {
		private final NodeRegistry delegate;
		private Int2ObjectOpenHashMap<String> additionalData = new Int2ObjectOpenHashMap<>();

		public AdditionalDataRegistry(NodeRegistry nodeRegistry) {
			this.delegate = nodeRegistry;
		}

		public void clearAdditionalData() {
			// Drops every pooled string by swapping in a fresh map.
			additionalData = new Int2ObjectOpenHashMap<>();
		}

		public void putAdditionalData(int index, String data) {
			additionalData.put(index, data);
		}

		@Override
		public ProbeDescriptor getNode(int nodeId) {
			return delegate.getNode(nodeId);
		}

		@Override
		public void setNodeName(int id, String name) {
			delegate.setNodeName(id, name);
		}

		@Override
		public ProbeDescriptor getNodeByName(String className) {
			return delegate.getNodeByName(className);
		}

		@Override
		public String getFromAdditionalDataPool(int index) {
			return additionalData.get(index);
		}
	}
}
