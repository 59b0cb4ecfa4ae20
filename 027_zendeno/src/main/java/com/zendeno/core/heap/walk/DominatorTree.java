package com.zendeno.core.heap.walk;

import com.zendeno.core.util.collections2.LongIterator;
import com.zendeno.core.backref.path.ArraySorter;
import com.zendeno.core.backref.path.IntStack;
import com.zendeno.core.cache.StoreFactory;
import com.zendeno.core.collections.api.store.StoreBase;
import com.zendeno.core.store.base.list.SparseStore;
import com.zendeno.core.util.primitive.sets.LongHashSet;
import com.zendeno.core.util.primitive.sets.LongSetView;
import com.zendeno.core.data.ClassDump;
import com.zendeno.core.data.HeapItemDump;
import com.zendeno.core.data.ReferenceKind;
import com.zendeno.core.data.TypeTag;
import com.zendeno.core.data2.AbstractHeapReader;
import com.zendeno.core.data2.records.EntryRecord;
import com.zendeno.core.data2.records.ItemVisitor;
import com.zendeno.core.comm.event.ProgressState;

import java.io.IOException;
import java.util.Arrays;
import java.util.NoSuchElementException;

/**
 * Computes the dominator tree of the heap objects with semi-dominators and
 * path compression, and accumulates the retained sizes along the tree.
 */
public class DominatorTree {
	
	/** The snapshot read from. */
	private AbstractHeapReader snapshot;
	/** The roots of the dominator tree. */
	private int[] objectIndex;
	/** The roots of the dominator tree. */
	private LongSetView seedSet;
	
	/** A helper array that contains indices into vertex. */
	private int[] bucket;
	/** The depth-first counter. */
	private int dfsCount;
	/** The immediate dominators. */
	private int[] idom;
	/** Linking of search path. */
	private int[] ancestor;
	/** The linking of vertices to trees. */
	private int[] link;
	/** The vertices labels. */
	private int[] label;
	/** The depth-first numbers of vertices int the search tree. */
	private int[] dfsNum;
	/** The retained sizes of vertices. */
	private long[] retainedSize;
	/** The object indices, ordered by their immediate dominators. */
	private int[] order;
	/** no vertex */
	public static int NONE = -1;
	
	/**
	 * The only entry, NONE, maps to index 1, the synthetic root, so seeds get that root as their
	 * sole referrer.
	 */
	private static int[] EMPTY = new int[]{ NONE };

	/**
	 * Computes the dominators.
	 * 
	 * @param snapshot The snapshot determining the objects.
	 * @return The dominator tree.
	 * @throws IOException 
	 */
	public static DominatorResult compute(AbstractHeapReader snapshot) throws IOException {
		return new DominatorTree(snapshot).computeDominators();
	}
	
	private DominatorTree(AbstractHeapReader snapshot) throws IOException {
		this.snapshot = snapshot;
		snapshot.reportProgress(ProgressState.CALCULATING_RETAINED_SIZES, 0);
		// Holds the object index of each root record, which the search uses as the successor list
		// of the synthetic root. Root indices also go into seedSet.
		objectIndex = new int[snapshot.getRecords().size()];
		seedSet = new LongHashSet();
		for (int i = 0; i < snapshot.getRecords().size(); i++) {
			EntryRecord entry = (EntryRecord) snapshot.getRecords().get(i);
			if (entry.getKind() != ReferenceKind.INSTANCES) {
				objectIndex[i] = snapshot.getReferrerCount(entry.getObjectId());
				seedSet.add(objectIndex[i]);
			}
		}
		// Vertex is indexed by depth-first number starting at 1. The other arrays cover indices 0
		// to totalCount + 2: 0 means no vertex and 1 is the synthetic root.
		dfsCount = snapshot.getSize() + 1;
		vertex = new int[dfsCount + 1];
		int size = snapshot.getTotalCount() + 3;
		idom = new int[size];
		ancestor = new int[size];
		link = new int[size];
		label = new int[size];
		dfsNum = new int[size];
		bucket = new int[size];
		// -1 marks an empty bucket. Buckets are linked lists threaded through this array.
		Arrays.fill(bucket, -1);
	}

	/** 
	 * Computes the immediate dominators and accumulates the retained sizes.
	 * Indices are object indices shifted by 2, because a synthetic root has
	 * been inserted.
	 * 
	 * @return The dominator tree.
	 * @throws IOException */
	public DominatorResult computeDominators() throws IOException {
		dfsCount = 0;
		depthFirstSearch(NONE + 2);
		// Runs in reverse depth-first order. dfsNum[w] is overwritten with the number of w's
		// semi-dominator. Referrers with dfsNum 0 were never reached and are ignored.
		for (int i = dfsCount; i >= 2; i--) {
			snapshot.reportProgress(ProgressState.CALCULATING_RETAINED_SIZES, 30 + ((dfsCount - i) * 40) / dfsCount);
			int w = vertex[i];
			for (int v : referrers(w - 2)) {
				// objects start at 0, but the index starts at 2
				v += 2;
				if (v >= 0) {
					int u = eval(v);
					if (dfsNum[u] < dfsNum[w]) {
						if (dfsNum[u] > 0) {
							dfsNum[w] = dfsNum[u];
						}
					}
				}
			}
			// w is pushed onto the bucket list of its semi-dominator. ancestor holds the
			// depth-first parent.
			bucket[w] = bucket[vertex[dfsNum[w]]];
			bucket[vertex[dfsNum[w]]] = w;
			link(ancestor[w], w);
			// Each vertex in the parent's bucket gets its dominator, or a deferred one that the
			// second pass resolves. The bucket is then emptied.
			for (int v = bucket[ancestor[w]]; v != -1; v = bucket[v]) {
				int u = eval(v);
				if (dfsNum[u] < dfsNum[v]) {
					idom[v] = u;
				}
				else {
					idom[v] = ancestor[w];
				}
			}
			bucket[ancestor[w]] = -1;
		}
		// The second pass runs in depth-first order, so idom[idom[w]] is already final when w is
		// fixed.
		for (int i = 2; i <= dfsCount; i++) {
			int w = vertex[i];
			if (idom[w] != vertex[dfsNum[w]]) {
				idom[w] = idom[idom[w]];
			}
		}
		idom[NONE + 2] = 0;
		// allow gc
		bucket = null;
		dfsNum = null;
		label = null;
		vertex = null;
		link = null;
		ancestor = null;
		/* Start the accumulation phase. */
		prepareAccumulation();
		DominatorResult result = buildResult();
		// allow gc
		retainedSize = null;
		idom = null;
		order = null;
		objectIndex = null;
		seedSet = null;
		return result;
	}
	
	private void prepareAccumulation() throws IOException {
    	// build the order index
		order = new int[snapshot.getTotalCount() + 3];
    	// order[i] holds the object index of slot i, and slots 0 and 1 are fixed. childrenOf and
    	// RefIterator binary-search idom, so idom must be sorted from slot 2, with order permuted
    	// alongside it. After that, idom[i] belongs to order[i] rather than to vertex i.
    	for (int i = 0; i < order.length; i++) {
    		order[i] = i - 2;
    	}
   		order[0] = -2;
   		order[1] = NONE;
   		ArraySorter.sortRange(idom, order, 2, idom.length - 2);
   		retainedSize = new long[idom.length];
   		/* Accumulate the retained sizes starting at the synthetic root. */
    	accumulate(NONE);
	}
	
	private DominatorResult buildResult() throws IOException {
		snapshot.reportProgress(ProgressState.STORING_DOMINATOR_TREE, -1);
		DominatorResult result = new DominatorResult(snapshot);
		for (int i = 1; i < order.length; i++) {
			int [] children = childrenOf(order[i]);
			// Slot 1 is the synthetic root, whose children are the top-level dominators.
			if (i == 1) {
				// Sort the children of the synthetic root by retained size.
				long [] sizes = new long[children.length];
				for (int j = 0; j < children.length; j++) {
					sizes[j] = retainedSize[children[j] + 2];
				}
				ArraySorter.sort(sizes, children);
			}
			result.addEntry(order[i], idom[i] - 2, children);
		}
		result.finish();
		return result;
    }

	/** The mapping from the index to the vertex. */
	private int[] vertex;
	
	/**
	 * Applies the depth first search algorithm to the
	 * heap to calculate the vertices, the parent
	 * relations and the semi-dominators.
	 * 
	 * @param referrer A anonymous global root.
	 * @throws IOException
	 * @throws UnsupportedOperationException 
	 */
	private void depthFirstSearch(int referrer) throws UnsupportedOperationException, IOException {
		/* Create the stack as "virtual" recursion. */
		int stackSize = 2048;
		int stackPointer = 0;
		// An explicit stack replaces recursion and doubles when full. stackI holds the position in
		// each frame's successor list.
		int[] stackK = new int[stackSize];
		int[] stackI = new int[stackSize];
		Object[] stackReferers = new Object[stackSize]; // stack of int[]
		int [] list = objectIndex;
		// first element
		stackK[stackPointer] = referrer; // corresponds to k
		stackReferers[stackPointer] = list;
		stackI[stackPointer] = 0; // corresponds to i
		stackPointer++;
		while (stackPointer > 0) {
			referrer = stackK[stackPointer - 1];
			list = (int[]) stackReferers[stackPointer - 1];
			int i = stackI[stackPointer - 1];
			// A vertex gets its number when it first reaches the top of the stack. A child is
			// pushed only while its dfsNum is 0 and is numbered on the next iteration, so no
			// vertex is numbered twice.
			if (dfsNum[referrer] == 0) {
				dfsNum[referrer] = ++dfsCount;
				vertex[dfsCount] = referrer;
				label[referrer] = referrer;
				link[referrer] = 0;
			}
			if (i < list.length) {
				int refereeRef = list[i]; // objects start at 0! indices at 2
				i++;
				stackI[stackPointer - 1] = i;
				int referee = refereeRef + 2;
				if (dfsNum[referee] == 0) {
					ancestor[referee] = referrer;
					int[] referees = outgoingRefs(referee - 2);
					// Push on the stack as "virtual" recursion.
					if (stackPointer == stackSize) {
						int[] newStackK = new int[stackSize << 1];
						System.arraycopy(stackK, 0, newStackK, 0, stackSize);
						stackK = newStackK;
						int[] newStackI = new int[stackSize << 1];
						System.arraycopy(stackI, 0, newStackI, 0, stackSize);
						stackI = newStackI;
						Object[] newStackParent = new Object[stackSize << 1];
						System.arraycopy(stackReferers, 0, newStackParent, 0, stackSize);
						stackReferers = newStackParent;
						stackSize <<= 1;
					}	
					stackK[stackPointer] = referee;
					stackReferers[stackPointer] = referees;
					stackI[stackPointer] = 0;
					stackPointer++;
					if (dfsCount % 1000 == 0) {
						// The search reports 0 to 30 percent, the semi-dominator loop 30 to 70 and
						// readSizes 70 to 100.
						snapshot.reportProgress(ProgressState.CALCULATING_RETAINED_SIZES, dfsCount * 30 / snapshot.getSize());
					}
				}
			} else {
				// Pop from the stack, "virtual" unwinding
				stackPointer--;
			}
		}
	}
	
	/* Collects the indices of the objects strongly referenced by the given object, including its class. */
	private int[] outgoingRefs(int objectIndex) throws IOException {
		final StoreBase references = StoreFactory.createStore(snapshot.getIdSize());
		HeapItemDump item = snapshot.loadEntry(objectIndex, new ItemVisitor() {
			public void visitItem(HeapItemDump parentObj, long referent, boolean isWeak) throws IOException {
				if (isWeak) {
					return;
				}
				// Weak edges, self references and excluded objects are left out. The class object
				// is added as an extra edge, and referrers mirrors this through the class
				// reference marker.
				if (parentObj.getObjectId() != referent) {
					if (!snapshot.isExcluded(referent)) {
						references.add(referent);
					}
				}
			}
		});
		
    	if (item != null && item.resolveClassDesc() != null) {
    		ClassDump classDump = (ClassDump) snapshot.getLoadedObjects().get(item.resolveClassDesc());
    		if (classDump != null) {
    			references.add(classDump.getObjectId());
    		}
    	}

		int[] refArray = new int[references.size()];
		for (int i = 0; i < references.size(); i++) {
			long referrerId = references.get(i);
			if (referrerId != 0) { // null references
				refArray[i] = snapshot.getReferrerCount(referrerId);
			}
		}
		return refArray;	
	}
	
	private int[] referrers(int objectIndex) throws IOException {
		// Roots report only the synthetic root as their referrer.
		if (seedSet.contains(objectIndex)) {
			return DominatorTree.EMPTY;
		}
		final SparseStore store = new SparseStore();
		long id = snapshot.getEntryAt(objectIndex).getObjectId();
		boolean hasClassRef = false;
		LongIterator iter = snapshot.getCursor(id, false);
		while (iter.hasNext()) {
			long referrer = iter.next();
			// A referrer id of 1 marks a class reference. For a class object, all its instances
			// then count as referrers.
			if (referrer == 1) {
				hasClassRef = true;
				continue;
			}
			int referrerIndex = snapshot.getReferrerCount(referrer);
			// Self references are dropped so a vertex is never its own predecessor.
			if (referrerIndex != objectIndex) {
				store.add(referrerIndex);
			}
		}
		if (hasClassRef) {
			HeapItemDump item = snapshot.loadEntry(objectIndex, null);
			if (item != null && item.getKind() == TypeTag.CONCRETE_CLASS && item.resolveClassDesc().getObjectIds() != null) {
				LongIterator iter1 = item.resolveClassDesc().getObjectIds().iterator();
				while (iter1.hasNext()) {
					int referrerIndex = snapshot.getReferrerCount(iter1.next());
					if (referrerIndex != objectIndex) {
						store.add(referrerIndex);
					}
				}
			}
		}
		return store.toArray();
	}

	/**
	 * Compresses the path from v to its root.
	 * 
	 * @param v The vertex of which the link path is compressed.
	 */
	private void compressPath(int v) {
		 IntStack parents = new IntStack();
			// Iterative, to avoid deep recursion. It walks up to the vertex just below the forest
			// root, then, from the top down, keeps the label with the smallest semi-dominator
			// number.
			while (link[link[v]] != 0) {
				parents.push(v);
				v = link[v];
			}
			while (parents.size() > 0) {
				v = parents.pop();
				if (dfsNum[label[link[v]]] < dfsNum[label[v]]) {
					label[v] = label[link[v]];
				}
				link[v] = link[link[v]];
			}
    }

	/**
	 * Evaluates a given vertex.
	 * 
	 * @param v
	 * @return The internal id of the vertex that is an ancestor of v whose semi-dominator has 
	 * the minimum dfs number on the path in the trees created so far.
	 */
	private int eval(int v) {
    	// A vertex that is still a forest root is its own result.
    	if (link[v] == 0) {
    		return v;
    	}
    	else {
    		compressPath(v);
    		return label[v];
    	}
    }

    /**
     * Adds an edge to the forest.
     * 
     * @param source The source vertex.
     * @param target The target vertex.
     */
    private void link(int source, int target) {
    	link[target] = source;
    }

    // Accumulation phase of dominator algorithm.	
    private void accumulate(int root) throws IOException {
    	/* Create the stack as "virtual" recursion. */
    	int stackSize = 2048;
    	int stackPointer = 0;
    	int[] stackParent = new int[stackSize];
		RefIterator[] stackReferers = new RefIterator[stackSize];
		int parent = root;
		RefIterator iter = iteratorFor(parent);
		stackParent[stackPointer] = parent;
		stackReferers[stackPointer] = iter;
		stackPointer++;
		// A node's retained size is its shallow size plus its children's totals. For example, 16
		// bytes dominating leaves of 24 and 8 gives 48.
		int[] sizes = readSizes();
		while (stackPointer > 0) {
			parent = stackParent[stackPointer - 1];
			iter = (RefIterator) stackReferers[stackPointer - 1];
			if (iter.hasNext()) {
				int childRef = iter.next();
				int child = childRef;
				iter = iteratorFor(child);
				// Negative indices have no shallow size of their own.
				if (child < 0) { // except null pointer, -1
					retainedSize[child + 2] = 0;
				}
				else {
					retainedSize[child + 2] = sizes[child];
				}
				/* Push on the stack as "virtual" recursion. */
				if (stackPointer == stackSize) {
					int[] newStack = new int[stackSize << 1];
					System.arraycopy(stackParent, 0, newStack, 0, stackSize);
					stackParent = newStack;
					RefIterator[] newStackReferers = new RefIterator[stackSize << 1];
					System.arraycopy(stackReferers, 0, newStackReferers, 0, stackSize);
					stackReferers = newStackReferers;
					stackSize <<= 1;
				}
				stackParent[stackPointer] = child;
				stackReferers[stackPointer] = iter;
				stackPointer++;
			} else {
				// Pop the frame !!
                stackPointer--;
				if (stackPointer > 0) {
					// When a frame is popped, its total is added to its dominator's slot. Only
					// real objects, not the synthetic root, get an entry value.
					retainedSize[stackParent[stackPointer - 1] + 2] += retainedSize[parent + 2];
				}
				if (parent >= 0) {
					snapshot.setEntryValue(parent, retainedSize[parent + 2]);
				}
			}
		}
	}
	
    private int[] readSizes() throws IOException {
       	final int[] sizes = new int[snapshot.getTotalCount() + 1];
        snapshot.visit(new AbstractHeapReader.RecordVisitor() {
        	int processed = 0;

			public void visitObject(HeapItemDump item) throws IOException {
				// Sizes are indexed by object index, not shifted by 2.
				sizes[snapshot.getReferrerCount(item.getObjectId())] = item.getShallowSize();
				snapshot.reportProgress(ProgressState.CALCULATING_RETAINED_SIZES, 70 + (++processed * 30) / snapshot.getSize());
			}
			
			public void visitRecord(EntryRecord entryRecord) {
			}
        	
        });
       	return sizes;
    }
    
	// Helper methods and classes follow.	
	/**
	 * Creates an iterator over the references referred by that referer.
	 * 
	 * @param referer The referring object.
	 * @return Iterator for references to referees.
	 */
	private RefIterator iteratorFor(final int referer) {
		return new RefIterator(referer);
	}
	
	/**
	 * @param referrer The object index of the dominator, starting at 0
	 * @return The object indices of the objects immediately dominated by it
	 */
    private int[] childrenOf(final int referrer) {
		// objects start at 0! indices at 2 (NONE+2)
    	int referrer2 = referrer + 2;
		// Returns the run of order entries whose idom equals the shifted index, or an empty array
		// when there is none.
		int insPoint = Arrays.binarySearch(idom, referrer2);
        if (insPoint < 0) {
            return new int[0];
        }
        int start = insPoint;
        while (start > 1 && idom[start - 1] == referrer2) {
            start--;
        }
        while (insPoint < idom.length && idom[insPoint] == referrer2) {
        	insPoint++;
        }
        int[] refs = new int[insPoint - start];
        System.arraycopy(order, start, refs, 0, refs.length);
        return refs;
    }

	/**
	 * Iterates the references of an object described by the
	 * idom array.
	 */
	private class RefIterator {

		/** The id of referer. */
		int node;
		
		/** The position of the next element to return. */
		int position;

		/**
		 * Creates a new iterator with the given index.
		 * 
		 * @param node The index for which the iterator shall be created.
		 */
		RefIterator(int node) {
			this.node = node;
			this.position = lowerBound(this.node + 2);
		}

		/**
		 * @return <code>True</code> if there are more elements to return.
		 */
		public boolean hasNext() {
			// A negative position, which is either exhausted or not found by binarySearch, means
			// no more children.
			return position > 0;
		}

		/**
		 * @return The next element.
		 */
		public int next() {
			if (position < 0) {
				throw new NoSuchElementException();
			}
			int next = order[position++];
			// The iterator ends as soon as the next slot belongs to a different dominator.
			if (position >= idom.length || idom[position] != node + 2) {
				position = -1;
			}
			return next;
		}

		/**
		 * @param node The index to look up.
		 */
		int lowerBound(int node) {
			int position = Arrays.binarySearch(idom, node);
			// Moves back to the first slot of equal dominators, never below slot 2.
			while (position > 1 && idom[position - 1] == node) {
				position--;
			}
			return position;
		}
	}
}
