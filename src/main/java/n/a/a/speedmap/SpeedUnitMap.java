package n.a.a.speedmap;

import net.gotev.uploadservice.data.UploadRate;

/**
 * Maps each UploadRate.UploadRateUnit ordinal to case numbers 1 to 3; unlisted units stay 0.
 */
public final class SpeedUnitMap {

    // case index of each speed unit, looked up by the unit's ordinal
    public static final int[] UNIT_INDEX = new int[UploadRate.UploadRateUnit.values().length];

    static {
        UNIT_INDEX[UploadRate.UploadRateUnit.BitPerSecond.ordinal()] = 1;
        UNIT_INDEX[UploadRate.UploadRateUnit.KilobitPerSecond.ordinal()] = 2;
        UNIT_INDEX[UploadRate.UploadRateUnit.MegabitPerSecond.ordinal()] = 3;
    }

}
