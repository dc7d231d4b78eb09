/*
 * Stand-in for the outside library's remote-service callback (nn.pp): the target that
 * app.valneren.RemoteController hands events and messages to.
 */
package nn.pp.common;

public interface RemoteService {

    void onEvent(Event2 event);

    void onMessage(String message);
}
