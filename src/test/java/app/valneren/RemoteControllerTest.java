package app.valneren;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNotEquals;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import nn.pp.common.Event2;
import nn.pp.common.RemoteService;
import org.junit.Test;

public class RemoteControllerTest {

  @Test
  public void eventsAndNamesReachTheTargetOnTheWorkerThreadAsCopies() throws Exception {
    LinkedBlockingQueue<Object> got = new LinkedBlockingQueue<Object>();
    RemoteController controller = new RemoteController();
    controller.setTarget(new RemoteService() {
      @Override
      public void onEvent(Event2 event) {
        got.add(event);
        got.add(Thread.currentThread());
      }

      @Override
      public void onMessage(String message) {
        got.add(message);
      }
    });
    Event2 event = new Event2(42, Event2.WARNING);
    // A new String object, so assertNotSame checks for a copy rather than the same literal.
    String name = new String("status");
    controller.dispatch(event);
    controller.dispatchByName(name);

    // The five-second wait fails the test instead of hanging; the order is event, thread, message.
    Event2 received = (Event2) got.poll(5, TimeUnit.SECONDS);
    // The target gets a copy of the event with the same code.
    assertNotSame(event, received);
    assertEquals(42, received.getCode());
    assertNotEquals(Thread.currentThread(), got.poll(5, TimeUnit.SECONDS));
    String message = (String) got.poll(5, TimeUnit.SECONDS);
    assertEquals("status", message);
    assertNotSame(name, message);
  }
}
