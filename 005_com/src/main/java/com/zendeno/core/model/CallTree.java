/*
 * Builds a stack-path tree that only grows, and gives a long id to each node a stack reaches, so
 * an event can store one number instead of a list of frames. idFor walks or extends the tree from
 * the root. It keeps the node's id in an identity map and also records id to node in index.
 * getFramesById reads index to rebuild the frames. readFrom and writeTo pass the whole tree
 * through the root node's own recursive format, and readFrom fills index as nodes arrive.
 */
package com.zendeno.core.model;

import com.zendeno.agent.io.AgentDataOutput;
import com.zendeno.agent.io.DataReader;
import com.zendeno.agent.util.collections.primitives.LongIdSet;
import com.zendeno.agent.util.collections.primitives.MethodIdMap;
import it.unimi.dsi.fastutil.longs.Long2ObjectMap;
import it.unimi.dsi.fastutil.longs.Long2ObjectOpenHashMap;

import java.io.IOException;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;

// 栈路树：以只追加的方式用新的栈路补齐树节点，已有节点不会被移除；节点可按 id 查询
public class CallTree
{
    private static final List<ObjectLocation> EMPTY_PATH = Collections.emptyList();

    private CallTreeNode3 root = new CallTreeNode3();
    private Long2ObjectMap<CallTreeNode3> index = new Long2ObjectOpenHashMap<>();
    /**
     * Keyed by node identity, not equality. After clearCache drops it, a node reached again gets a
     * fresh id, while its older id still resolves through index.
     */
    private transient Map<CallTreeNode3, Long> idByNode;
    private long nextId = 1;      // 节点 ID 的自增序列


    public void clearCache() {
        idByNode = null;
    }


    public void readFrom(DataReader input, int version, MethodIdMap methodIdMap) throws IOException
    {
        root.readFrom(input, version, index, methodIdMap);
    }


    /**
     * 获取 SampleCounter 栈路所引用的调用树的节点（的 id）
     *
     * @param stack       栈帧
     * @param reservedIds 预定的 ID 集合
     */
    public long idFor(LongArrayList stack, LongIdSet reservedIds)
    {
        // Id 0 stands for the empty stack, which is why nextId starts at 1.
        if (stack.size() == 0) {
            return 0L;
        }

        CallTreeNode3 node = root.findNode(stack);    // 获取该栈路命中的调用树节点
        if (idByNode == null) {
            idByNode = new IdentityHashMap<>();
        }

        Long id = idByNode.get(node);              // 先检查该节点是否已经获得 id
        if (id != null) {
            return id;
        }

        if (reservedIds != null) {
            while (reservedIds.contains(nextId)) {    // 如果预定了 id，那就得把预定的 id 避开
                ++nextId;
            }
        }
        idByNode.put(node, nextId);    // 将节点的 id 与该节点做键值对写入 idByNode 哈希表以便节点可以从 idByNode 查询并复用 id
        index.put(nextId, node);    // 同时要将该节点以 id 为键存入 index 缓存中，这样 id 想找到节点可以通过 index 缓存获取
        return nextId++;
    }


    public void writeTo(AgentDataOutput output) throws IOException
    {
        root.writeTo(output);
    }


    public CallTreeNode3 getNodeById(int nodeId)
    {
        return index.get(nodeId);
    }


    public List<ObjectLocation> getFramesById(long nodeId)
    {
        if(nodeId == 0L || nodeId == root.getNodeId())
            return EMPTY_PATH;

        CallTreeNode3 node = index.get(nodeId);
        if (node == null)
            return EMPTY_PATH;
        return node.getPath();
    }

}
