/*
 * Stand-in for the outside library's status listener (nn.pp): receives status events.
 */
package nn.pp.common;

public interface StatusListener {

    void onStatus(Event2 event);
}
