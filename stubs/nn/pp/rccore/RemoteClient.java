/*
 * Stand-in for the remote-console engine's client type (nn.pp.rccore): only its callback interface
 * is named by the project, and none of its members are called.
 */
package nn.pp.rccore;

public interface RemoteClient {

    interface Callback {
    }
}
