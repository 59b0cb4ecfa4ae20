/*
 * Node of the stack-path tree: each node holds one frame (method id and line) and its children,
 * and a path down from the root spells a stack. findNode walks a stack outermost-first and reuses
 * or adds children, so equal stacks end at one shared node. getPath follows parent links back up
 * to rebuild the frames. readFrom and writeTo share one recursive format: a true flag, then id,
 * method id and line for a node, then its children, then a false flag. readFrom registers each
 * node it reads in the caller's id map.
 */
package com.zendeno.core.model;

import com.zendeno.agent.io.AgentDataOutput;
import com.zendeno.agent.io.DataReader;
import com.zendeno.agent.util.collections.primitives.MethodIdMap;
import com.zendeno.core.util.NodeVisitor;
import com.zendeno.core.util.TreeVisitor;
import it.unimi.dsi.fastutil.longs.Long2ObjectMap;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class CallTreeNode3
{
    private CallTreeNode3 parent;        // 父节点
    private List<CallTreeNode3> children = new ArrayList();   // 子节点列表
    private long nodeId;        // 节点id (该值可用于引用该节点的栈帧数据)
    private long methodId;    // 该栈帧中的方法 id
    private int lineNumber;   // 执行到的代码行


    public CallTreeNode3() {
        // no-op
    }


    private CallTreeNode3(CallTreeNode3 parent, long methodId, int lineNumber) {
        this.parent = parent;
        this.methodId = methodId;
        this.lineNumber = lineNumber;
    }


    public long getMethodId()
    {
        return methodId;
    }

    public int getLineNumber()
    {
        return lineNumber;
    }

    public CallTreeNode3 getParent()
    {
        return parent;
    }

    public List<CallTreeNode3> getChildren()
    {
        return children;
    }


    public void readFrom(DataReader input, int version, Long2ObjectMap<CallTreeNode3> cache, MethodIdMap methodIdMap) throws IOException {
        // A false flag here means no tree was written, and this root stays empty and unregistered.
        boolean flag = input.readBoolean();
        if (!flag)
            return;

        nodeId = input.readId();
        cache.put(nodeId, this);

        // 根节点的方法 id 和行号被丢弃
        input.readId();
        input.readShort();

        readChildren(input, version, cache, methodIdMap);
    }


    private void readChildren(DataReader input, int version, Long2ObjectMap<CallTreeNode3> cache, MethodIdMap methodIdMap) throws IOException {
        while (true)
        {
            boolean flag = input.readBoolean();
            if (!flag)
                return;

            long nodeId = input.readId();
            if (methodIdMap != null)
                nodeId = methodIdMap.map(nodeId);

            long methodId = input.readId();
            if (methodIdMap != null)
                methodId = methodIdMap.map(methodId);

            short lineNumber = input.readShort();
            if (lineNumber < 0)  // 负行号按 0 处理
                lineNumber = 0;

            // Children with the same method and line merge into one node. The later id overwrites
            // nodeId, but both ids stay in cache and point at the shared node.
            CallTreeNode3 child = getOrAddChild(methodId, lineNumber);

            child.nodeId = nodeId;
            cache.put(nodeId, child);
            child.readChildren(input, version, cache, methodIdMap);
        }
    }


    public void writeTo(AgentDataOutput output) throws IOException {
        // The leading true is the marker readChildren checks before each child. The root's method
        // id and line are written too, and readFrom reads and drops them.
        output.writeBoolean(true);

        output.writeId(nodeId);
        output.writeId(methodId);
        output.writeShort(lineNumber);

        // 逐个写出该节点的子节点
        for (CallTreeNode3 child : children)
            child.writeTo(output);

        // 发送一个布尔值，表示当前子节点列表发送完毕
        output.writeBoolean(false);
    }


    public void visit(NodeVisitor<CallTreeNode3> visitor) {
        // Once the visitor reports done, no further nodes are entered. A false preVisit skips this
        // node's children and its postVisit.
        if (visitor.isDone())
            return;

        if (visitor.preVisit(this)) {
            for (CallTreeNode3 child : children) {
                child.visit(visitor);
            }
            visitor.postVisit(this);
        }
    }


    public long getNodeId()
    {
        return nodeId;
    }


    @Override
    public String toString() {
        StringBuffer sb = new StringBuffer();

        this.visit(new TreeVisitor() {
            private int depth = 0;
            public boolean appendNode(CallTreeNode3 node) {
                // Each level indents three more spaces: preVisit adds three after printing the
                // node, and postVisit takes them back.
                sb.append(" ".repeat(depth));
                sb.append(node.getMethodId())
                        .append(" (ln: ").append(node.getLineNumber()).append(")");
                sb.append("\n");
                depth += 3;
                return true;
            }

            public void leaveNode(CallTreeNode3 node) {
                depth -= 3;
            }

            @Override
            public void postVisit(Object node) {
                leaveNode((CallTreeNode3) node);
            }

            @Override
            public boolean preVisit(Object node) {
                return appendNode((CallTreeNode3)node);
            }
        });

        return sb.toString();
    }


    private CallTreeNode3 getOrAddChild(long methodId, int lineNumber)
    {
        for (CallTreeNode3 child : children)
        {
            if(child.getMethodId() == methodId && child.getLineNumber() == lineNumber)
                return child;
        }

        CallTreeNode3 child = new CallTreeNode3(this, methodId, lineNumber);
        children.add(child);
        return child;
    }


    public CallTreeNode3 findNode(LongArrayList path)
    {
        CallTreeNode3 current = this;
        int last = path.size() - 1;
        for (int i = last; i >= 0; --i)
        {
            long e = path.get(i);
            if (i != last || e != 0L)
                current = current.getOrAddChild(e, 0);    // 在调用树下查找或增加对应节点
        }
        return current;
    }


    public List<ObjectLocation> getPath()
    {
        List<ObjectLocation> result = new ArrayList();
        // Collects from this node up to the root and skips method id 0, so the list starts with
        // the deepest frame, the reverse of the walk in findNode. The line is narrowed to short.
        for (CallTreeNode3 node = this; node != null; node = node.parent)
        {
            if (node.methodId != 0L)
                result.add(new ObjectLocation(node.methodId, (short)node.lineNumber));
        }
        return result;
    }

}
