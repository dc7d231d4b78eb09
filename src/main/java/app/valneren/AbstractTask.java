package app.valneren;

/**
 * Runnable that acts on a target set through setTarget before run is called.
 */
public abstract class AbstractTask<E> implements Runnable {
  
  protected E target;
  
  public final void setTarget(E target) {
    this.target = target;
  }
  
}
