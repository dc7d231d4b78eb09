/*
 * Turns events and message names into tasks queued for a RemoteService target. Each task holds the
 * result of event.copy(), or a new String made at dispatch time, rather than the caller's object.
 */
package app.valneren;

import nn.pp.common.Event2;
import nn.pp.common.RemoteService;

public final class RemoteController extends TaskDispatcher<RemoteService> {
  public final void dispatch(final Event2 event) {
    final Event2 copy = event.copy();
    enqueue(new RemoteTask() {
      @Override
      public final void run() {
        target.onEvent(copy);
      }
    });
  }

  public final void dispatchByName(final String name) {
    final String copy = new String(name);
    enqueue(new RemoteTask() {
      @Override
      public final void run() {
        target.onMessage(copy);
      }
    });
  }
}
