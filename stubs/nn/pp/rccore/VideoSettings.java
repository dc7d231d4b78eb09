/*
 * Stand-in for the outside remote-console engine (nn.pp.rccore): the target's analog video
 * settings, kept by the engine; saveChanges keeps them, discardChanges goes back to the kept ones.
 */
package nn.pp.rccore;

import java.util.LinkedHashMap;
import java.util.Map;

public final class VideoSettings {

    /** An on/off setting. */
    public static final class BooleanSetting {
        private boolean value;

        BooleanSetting(boolean value) {
            this.value = value;
        }

        public boolean isSupported() { return true; }
        public boolean getValue() { return value; }
        public void setValue(boolean value) { this.value = value; }
    }

    /** A setting within a range. */
    public static final class RangeSetting {
        private final int minimum;
        private final int maximum;
        private int value;

        RangeSetting(int minimum, int maximum, int value) {
            this.minimum = minimum;
            this.maximum = maximum;
            this.value = value;
        }

        public boolean isSupported() { return true; }
        public int getMinimum() { return minimum; }
        public int getMaximum() { return maximum; }
        public int getValue() { return value; }
        public void setValue(int value) { this.value = Math.max(minimum, Math.min(maximum, value)); }
    }

    private final BooleanSetting bestVideoMode = new BooleanSetting(true);
    private final BooleanSetting autoCalibrateColor = new BooleanSetting(false);
    private final Map<String, RangeSetting> ranges = new LinkedHashMap<String, RangeSetting>();
    private final Map<String, Integer> kept = new LinkedHashMap<String, Integer>();
    private boolean keptBestVideoMode = true;
    private boolean keptAutoCalibrateColor;

    VideoSettings() {
        ranges.put("clock", new RangeSetting(1024, 1700, 1344));
        ranges.put("phase", new RangeSetting(0, 31, 16));
        ranges.put("hoffset", new RangeSetting(0, 400, 296));
        ranges.put("voffset", new RangeSetting(0, 100, 35));
        ranges.put("brightness", new RangeSetting(0, 127, 64));
        ranges.put("red", new RangeSetting(0, 127, 64));
        ranges.put("green", new RangeSetting(0, 127, 64));
        ranges.put("blue", new RangeSetting(0, 127, 64));
        ranges.put("contrastred", new RangeSetting(0, 255, 128));
        ranges.put("contrastgreen", new RangeSetting(0, 255, 128));
        ranges.put("contrastblue", new RangeSetting(0, 255, 128));
        ranges.put("noise", new RangeSetting(0, 7, 2));
        ranges.put("hresolution", new RangeSetting(640, 1920, 1024));
        keep();
    }

    public BooleanSetting getBestVideoMode() { return bestVideoMode; }
    public BooleanSetting getAutoCalibrateColor() { return autoCalibrateColor; }
    public RangeSetting getClock() { return ranges.get("clock"); }
    public RangeSetting getPhase() { return ranges.get("phase"); }
    public RangeSetting getHorizontalOffset() { return ranges.get("hoffset"); }
    public RangeSetting getVerticalOffset() { return ranges.get("voffset"); }
    public RangeSetting getBrightness() { return ranges.get("brightness"); }
    public RangeSetting getBrightnessRed() { return ranges.get("red"); }
    public RangeSetting getBrightnessGreen() { return ranges.get("green"); }
    public RangeSetting getBrightnessBlue() { return ranges.get("blue"); }
    public RangeSetting getContrastRed() { return ranges.get("contrastred"); }
    public RangeSetting getContrastGreen() { return ranges.get("contrastgreen"); }
    public RangeSetting getContrastBlue() { return ranges.get("contrastblue"); }
    public RangeSetting getNoiseFilter() { return ranges.get("noise"); }
    public RangeSetting getHorizontalResolution() { return ranges.get("hresolution"); }

    void copyFrom(VideoSettings other) {
        if (other == this) {
            return;
        }
        bestVideoMode.setValue(other.bestVideoMode.getValue());
        autoCalibrateColor.setValue(other.autoCalibrateColor.getValue());
        for (Map.Entry<String, RangeSetting> entry : ranges.entrySet()) {
            entry.getValue().setValue(other.ranges.get(entry.getKey()).getValue());
        }
    }

    void keep() {
        for (Map.Entry<String, RangeSetting> entry : ranges.entrySet()) {
            kept.put(entry.getKey(), entry.getValue().getValue());
        }
        keptBestVideoMode = bestVideoMode.getValue();
        keptAutoCalibrateColor = autoCalibrateColor.getValue();
    }

    void restore() {
        for (Map.Entry<String, RangeSetting> entry : ranges.entrySet()) {
            entry.getValue().setValue(kept.get(entry.getKey()));
        }
        bestVideoMode.setValue(keptBestVideoMode);
        autoCalibrateColor.setValue(keptAutoCalibrateColor);
    }

    /** The settings as "best=true autocal=false clock=1344 ...". */
    @Override
    public String toString() {
        StringBuilder text = new StringBuilder("best=" + bestVideoMode.getValue() + " autocal=" + autoCalibrateColor.getValue());
        for (Map.Entry<String, RangeSetting> entry : ranges.entrySet()) {
            text.append(' ').append(entry.getKey()).append('=').append(entry.getValue().getValue());
        }
        return text.toString();
    }
}
