/*
 * Stand-in for the outside remote-console engine (nn.pp.rccore): how the target scales video.
 */
package nn.pp.rccore;

public enum ScalingMode { NONE, FIT }
