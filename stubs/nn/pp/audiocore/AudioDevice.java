/*
 * Stand-in for the outside engine's local audio device (nn.pp.audiocore): a name and the formats
 * it offers, listed by impl.devices.AudioDevices from Java Sound.
 */
package nn.pp.audiocore;

import java.util.List;

public interface AudioDevice {

    String getName();

    List<AudioFormat> getFormats();
}
