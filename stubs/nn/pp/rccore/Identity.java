/*
 * Stand-in for the outside remote-console engine (nn.pp.rccore): the USB profiles of a target: the
 * active one, the preferred one and all of them.
 */
package nn.pp.rccore;

import java.util.ArrayList;
import java.util.List;

public final class Identity {

    private final Name active;
    private final List<Name> profiles;
    private final Name preferred;

    public Identity(Name active, List<Name> profiles, Name preferred) {
        this.active = active;
        this.profiles = profiles;
        this.preferred = preferred;
    }

    /**
     * Reads the device's list "active;id,std|custom,name;..."; the first profile is the preferred
     * one.
     */
    static Identity parse(String text) {
        String[] parts = text.split(";");
        List<Name> profiles = new ArrayList<Name>();
        Name active = null;
        for (int i = 1; i < parts.length; i++) {
            String[] fields = parts[i].split(",", 3);
            Name profile = new Name(fields[0], fields[2], "std".equals(fields[1]));
            profiles.add(profile);
            if (profile.getId().equals(parts[0])) {
                active = profile;
            }
        }
        return new Identity(active, profiles, profiles.isEmpty() ? null : profiles.get(0));
    }

    public Name getActiveProfile() { return active; }
    public Name getPreferred() { return preferred; }
    public Iterable<Name> getProfiles() { return profiles; }
}
