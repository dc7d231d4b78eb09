/*
 * Stand-in for the outside remote-console engine (nn.pp.rccore): one USB profile.
 */
package nn.pp.rccore;

public final class Name {

    private final String id;
    private final String name;
    private final boolean standard;

    public Name(String id, String name, boolean standard) {
        this.id = id;
        this.name = name;
        this.standard = standard;
    }

    public String getId() { return id; }
    public String getName() { return name; }
    public boolean isStandard() { return standard; }

    @Override
    public boolean equals(Object other) {
        return other instanceof Name && ((Name) other).id.equals(id);
    }

    @Override
    public int hashCode() {
        return id.hashCode();
    }
}
