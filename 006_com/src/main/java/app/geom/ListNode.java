package app.geom;

/**
 *  Structure used to help visit the nodes to extract a fringe subtree in an interval tree.
 */
 
class ListNode {
	/**
	 * Link to the entry below in a NodeStack; null at the bottom.
	 */
	protected ListNode next=null;
	protected TreeNode2 node;

	public ListNode(){
		node=null;
	}
	
	public ListNode(TreeNode2 n){
		this.node=n;
	}
}
