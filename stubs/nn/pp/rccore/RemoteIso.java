/*
 * Stand-in for the outside remote-console engine (nn.pp.rccore): a request to mount a server ISO
 * image on a virtual-media slot.
 */
package nn.pp.rccore;

public final class RemoteIso {

    private final int action;
    private final int slot;
    private final String user;
    private final String password;
    private final String host;
    private final String image;
    private int state;

    public RemoteIso(int action, int slot, String user, String password, String host, String image) {
        this.action = action;
        this.slot = slot;
        this.user = user;
        this.password = password;
        this.host = host;
        this.image = image;
    }

    public int getSlot() { return slot; }
    public String getUser() { return user; }
    public String getHost() { return host; }
    public String getImage() { return image; }

    /** 1 while mounted, 0 once unmounted. */
    public void setState(int state) {
        this.state = state;
    }
}
