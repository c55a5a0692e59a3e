// Stand-in for the gotev upload service 4.x (not served): an upload's speed and its unit.
package net.gotev.uploadservice.data;

public class UploadRate {
    public enum UploadRateUnit { BitPerSecond, KilobitPerSecond, MegabitPerSecond }

    public final int value;
    public final UploadRateUnit unit;

    public UploadRate(int value, UploadRateUnit unit) {
        this.value = value;
        this.unit = unit;
    }
}
