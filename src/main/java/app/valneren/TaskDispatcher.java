package app.valneren;

import java.util.concurrent.LinkedBlockingQueue;

/**
 * Queues tasks and runs them one at a time on a worker thread, each with the target set through
 * setTarget just before run.
 */
public class TaskDispatcher<T> {
  
  private final LinkedBlockingQueue<AbstractTask<T>> queue = new LinkedBlockingQueue<AbstractTask<T>>();
  private volatile T target;
  
  public TaskDispatcher() {
    // One worker per dispatcher, so tasks run in enqueue order. As a daemon thread it doesn't keep
    // the process alive.
    Thread worker = new Thread(this::runTasks, getClass().getSimpleName());
    worker.setDaemon(true);
    worker.start();
  }
  
  public final void setTarget(T target) {
    this.target = target;
  }
  
  protected final void enqueue(AbstractTask<T> task) {
    queue.add(task);
  }
  
  private void runTasks() {
    while (true) {
      try {
        AbstractTask<T> task = queue.take();
        // The target is read when the task runs, so it is the latest setTarget value, or null if
        // none was set.
        task.setTarget(target);
        task.run();
      } catch (InterruptedException e) {
        // An interrupt ends the worker, and tasks still queued never run.
        return;
      } catch (RuntimeException e) {
        // A failing task must not stop the ones queued after it.
      }
    }
  }
}
