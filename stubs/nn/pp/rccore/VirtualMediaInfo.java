/*
 * Stand-in for the outside remote-console engine (nn.pp.rccore): a server ISO image, or the state
 * of a remote ISO mount.
 */
package nn.pp.rccore;

public final class VirtualMediaInfo {

    private final String host;
    private final String image;
    private final int status;
    private final int type;

    public VirtualMediaInfo(String host, String image, int status, int type) {
        this.host = host;
        this.image = image;
        this.status = status;
        this.type = type;
    }

    public String getHost() { return host; }
    public String getImage() { return image; }
    public int getStatus() { return status; }

    /** 1 for a remote ISO image. */
    public int getType() { return type; }
}
