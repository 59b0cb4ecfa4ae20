/*
 * Holds the single call tree built from stack records sent by the browser, plus labels that map
 * each record key to the node where its stack ended. recordStack grows the tree under this
 * object's monitor. When a key is labelled for the first time, each registered CallTreeSession is
 * told, so its pending entries can attach. Lookups, visiting and serialization take the same
 * monitor, and sessions also lock on this object for their own bookkeeping. write and read store
 * the data flag, the tree and the label table, with labels saved as node ids and rebound on
 * reading.
 */
package com.zendeno.core.comm.javascript;

import com.zendeno.agent.util.collections.lists.ObjectList;
import com.zendeno.core.snapshot.SymbolResolver;
import com.zendeno.core.util.collections.primitive.IntKeyArrayMap;
import com.zendeno.core.util.collections.primitive.IntKeyMap;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;

public class Environment implements SymbolResolver {
   private static final String MARKER = "_E1";
   private final CallTreeNode.IdSequence rootStore = new CallTreeNode.IdSequence();
   private final CallTreeNode root = new CallTreeNode(rootStore);

   /**
    * Maps a record key to the node where that key's stack last ended; a later record with the same
    * key moves the label.
    */
   private final Map<String, CallTreeNode> nodesByName = new HashMap<>();

   private ObjectList<CallTreeSession> sessions = new ObjectList<>();
   private boolean hasData;

   public synchronized CallTreeSession createSession() {
      CallTreeSession session = new CallTreeSession(this);
      sessions.add(session);
      return session;
   }

   public synchronized void markHasData() {
      hasData = true;
   }

   public synchronized void recordStack(String stack) {
      List<String> lines = splitLines(stack);
      // A record needs at least a key and a stack; shorter input is ignored.
      if (lines.size() < 2) {
         return;
      }
      String key = lines.get(0);
      CallTreeNode nodeInfoParent = buildNodePath(lines);

      CallTreeNode parent = (nodeInfoParent == null ? root : nodeInfoParent);
      String lastLine = lines.get(lines.size() - 1);
      String[] lastLineEntries = lastLine.split("\n");
      // Entries are walked from the last one up to index 1, so entry 0 is never added. Example:
      // key k with stack "Error\n at a\n at b" has no header, so startIndex is 2; b becomes a
      // child of the root, a becomes a child of b, and k labels a. When there is a header node,
      // the last entry is skipped too.
      if(lastLineEntries.length > 1) {
         int startIndex = lastLineEntries.length - (nodeInfoParent == null ? 1 : 2);
         for (int lineNumber = startIndex; lineNumber >= 1; lineNumber--) {
            String line = lastLineEntries[lineNumber].trim();
            // Stops at the first entry matching these patterns, so that entry and every entry
            // above it are left out of the path.
            if (line.startsWith("at XMLHttpRequest.replacedOpen") ||
                    (line.startsWith("at Function.") && (line.endsWith(".ajax") || line.contains(".ajax ")))) {
               break;
            }
            else if (line.startsWith("at ")) {
               line = line.substring(3);
            }
            parent = parent.getOrAddChild(line, rootStore);
         }
      }

      if (parent != root && parent != null) {
         parent.setLabel(key);
         // Sessions are notified only the first time a key gets a node.
         if (nodesByName.put(key, parent) == null) {
            for (CallTreeSession session : sessions) {
               session.remove(key);
            }
         }
      }
   }

   private CallTreeNode buildNodePath(List<String> lines) {
      // The header layout is key, marker, name, source, then key/value attribute pairs, with the
      // stack as the last field; more than four fields are needed so that a stack follows the
      // source.
      if (lines.size() <= 4 || !lines.get(1).equals(MARKER)) {
         return null;
      }
      String nodeName = lines.get(2);
      String source = lines.get(3);
      if(nodeName.isEmpty()) {
         return null;
      }
      FrameKey node = new FrameKey(nodeName, source);
      int attributeRemaining = lines.size() - 5;
      // Attributes are applied only when the fields between source and stack come in whole pairs.
      // With seven fields there are two, giving one pair from indexes 4 and 5; an odd count drops
      // all of them. Pairs with an empty key or value are skipped.
      if(attributeRemaining > 0 && attributeRemaining % 2 == 0) {
         int attributeCount = attributeRemaining/2;
         List<FrameKey.Attribute2> attributes = new ArrayList<>(attributeCount);
         for (int lineNumber = 0; lineNumber < attributeCount; lineNumber++) {
            String attributeKey = lines.get(4 + lineNumber * 2);
            String attributeValue = lines.get(5 + lineNumber * 2);
            if (!attributeKey.isEmpty() && !attributeValue.isEmpty()) {
               attributes.add(new FrameKey.Attribute2(attributeKey, attributeValue));
            }
         }
         node.setAttributes(attributes.toArray(new FrameKey.Attribute2[attributes.size()]));
      }
      // Equal frame keys share one child of the root, so records with the same header reuse its
      // node.
      return root.getOrAddChild(node, rootStore);
   }

   @SuppressWarnings("unchecked")
   @Override public synchronized List<Object> findAll(String key) {
      CallTreeNode node = nodesByName.get(key);
      if(node == null) {
         return Collections.emptyList();
      }
      List result = new ArrayList();
      // Collects values from the labelled node upward, deepest first, and stops at the first node
      // without a value.
      while(node != null && node.getValue() != null) {
         result.add(node.getValue());
         node = node.getParent();
      }
      return result;
   }

   @Override public synchronized String resolveName(String key, NodeRenderer renderer) {
      CallTreeNode node = nodesByName.get(key);
      if (node == null) {
         // An unknown key resolves to itself, except a null key or one starting with J, which
         // gives null.
         return (key == null || key.startsWith("J")) ? null : key;
      }
      return node.toPath(renderer);
   }

   public synchronized void write(DataOutput out) throws IOException {
      out.writeBoolean(hasData);
      root.write(out);
      // Labels are written after the tree as key and node-id pairs, so read can rebind them to the
      // nodes the tree rebuilt.
      out.writeInt(nodesByName.size());
      for (Map.Entry<String, CallTreeNode> entry : nodesByName.entrySet()) {
         out.writeUTF(entry.getKey());
         out.writeInt(entry.getValue().getId());
      }
   }

   public void read(DataInput in, int version) throws IOException {
      hasData = in.readBoolean();
      IntKeyMap<CallTreeNode> tempStore = new IntKeyArrayMap<>();
      root.read(in, version, tempStore);
      int nodesSize = in.readInt();
      for (int i = 0; i < nodesSize; i++) {
         String key = in.readUTF();
         CallTreeNode node = tempStore.get(in.readInt());
         // A label whose id is not among the rebuilt nodes is dropped.
         if (node != null) {
            node.setLabel(key);
            this.nodesByName.put(key, node);
         }
      }
   }

   public synchronized CallTreeNode getNode(String key) {
      return nodesByName.get(key);
   }

   public synchronized void addVisitor(CallTreeNode.CallTreeVisitor visitor) {
      root.visit(visitor);
   }

   public synchronized boolean hasData() {
      return hasData;
   }

   public synchronized void reset() {
      root.clearChildren();
      nodesByName.clear();
      // Dropping the session list means sessions created earlier are no longer told about new
      // labels.
      sessions.clear();
      hasData = false;
   }

   private static List<String> splitLines(String stack) {
      List<String> lineList = new ArrayList<>();
      // Tab separates fields. Returning the delimiters and then discarding them means a run of
      // tabs yields no empty field, so "a\t\tb" gives [a, b].
      final StringTokenizer tokenizer = new StringTokenizer(stack, "\t", true);
      while (tokenizer.hasMoreTokens()) {
         String line = tokenizer.nextToken();
         if (!line.equals("\t")) {
            lineList.add(line);
         }
      }
      return lineList;
   }
}
