package app.geom;

/**
 *  Structure used to help visit the nodes to extract a fringe subtree in an interval tree.
 */
 
class NodeStack{
	private int size=0;
	private ListNode top=null;
	
	public NodeStack(){}
	
	/**
	 * Last pushed is popped first.
	 */
	public void push(TreeNode2 n){
		ListNode oldfirst = this.top;
		this.top = new ListNode(n);
		this.top.next = oldfirst;
		size++;
	}
	
	/**
	 * Callers must check isEmpty first; on an empty stack top is null and this throws
	 * NullPointerException.
	 */
	public TreeNode2 pop() {
		ListNode oldfirst = this.top;
		this.top = oldfirst.next;
		size--;
		return oldfirst.node;
	}
	
	public boolean isEmpty(){
		if(size>0) return false;
			else return true;
	}
}
