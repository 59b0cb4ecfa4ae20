/*
 * Keeps a separate last-in-first-out stack for each thread, backed by the ArrayList that the
 * thread-local factory supplies for that thread.
 */
package com.zendeno.api.agent.probe;

import com.zendeno.agent.ThreadLocalFactory;

import java.util.ArrayList;
import java.util.List;

@SuppressWarnings("unused")
public class ThreadLocalStack<T> {

  private ThreadLocal<ArrayList<T>> stack = ThreadLocalFactory.getInstance().createThreadLocal(ArrayList::new);

  public void push(T entry) {
    stack.get().add(entry);
  }

  /**
   * On an empty stack the index size-1 is -1, so pop and peek both throw instead of returning
   * null.
   */
  public T pop() {
    List<T> list = stack.get();
    return list.remove(list.size() - 1);
  }

  public T peek() {
    List<T> list = stack.get();
    return list.get(list.size() - 1);
  }

  public int size() {
    return stack.get().size();
  }
  
  public List<T> getList(){
    return stack.get();
  }
  
  public boolean isEmpty() {
    return size() == 0;
  }

}
