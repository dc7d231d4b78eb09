package app.common.platform.runtime;

/**
 * Runs code on the UI thread of the installed toolkit; D-Bus signals and exported calls reach the
 * application through it.
 */
public abstract class EventDispatcher {
  
  private static EventDispatcher instance;
  
  protected EventDispatcher() {
  }
  
  /**
   * Null until a subclass calls setInstance, so callers must handle null.
   */
  public static synchronized EventDispatcher getInstance() {
    return instance;
  }
  
  protected static synchronized void setInstance(EventDispatcher dispatcher) {
    instance = dispatcher;
  }
  
  /**
   * True when the caller is already on the UI thread, where code can run directly.
   */
  public abstract boolean isDispatchThread();
  
  /**
   * Queues the runnable and returns at once.
   */
  public abstract void invokeLater(Runnable runnable);
  
  /**
   * Runs the runnable and returns once it has finished.
   */
  public abstract void invokeAndWait(Runnable runnable);
  
}
