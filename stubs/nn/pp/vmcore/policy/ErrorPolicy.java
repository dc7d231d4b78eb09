/*
 * Stand-in for the outside engine's read-error policy (nn.pp.vmcore.policy): what a listener asks
 * to happen on a medium read error. The stand-in streams no medium data, so nothing acts on it.
 */
package nn.pp.vmcore.policy;

public enum ErrorPolicy {
    IGNORE, REPORT
}
