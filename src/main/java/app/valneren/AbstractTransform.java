/*
 * Runnable base whose run reads a supplied input and stores a result for getOutput.
 */
package app.valneren;

public abstract class AbstractTransform<E, R> implements Runnable {
  
  protected E input;
  protected R output;
  
  public final void setInput(E input) {
    this.input = input;
  }
  
  public final R getOutput() {
    return output;
  }
}
