package app.valneren;

/**
 * Runnable that acts on a target set through setTask before run is called.
 */
public abstract class AbstractTask<E> implements Runnable {
  
  protected E task;
  
  public final void setTask(E task) {
    this.task = task;
  }
  
}
