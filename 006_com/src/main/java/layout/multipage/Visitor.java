package layout.multipage;

/**
 * Callback that receives a ListResolver.
 */
public interface Visitor {

  void visit(ListResolver listResolver);

}
