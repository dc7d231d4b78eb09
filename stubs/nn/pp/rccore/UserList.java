/*
 * Stand-in for the outside remote-console engine (nn.pp.rccore): the users connected to the port.
 */
package nn.pp.rccore;

import java.util.List;

public final class UserList {

    private final List<String> users;

    public UserList(List<String> users) {
        this.users = users;
    }

    public List<String> getUsers() {
        return users;
    }
}
