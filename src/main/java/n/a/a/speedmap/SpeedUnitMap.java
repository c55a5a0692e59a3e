package n.a.a.speedmap;

import common.transfer.core.model.Speed;

/**
 * Maps each Speed.Unit ordinal to case numbers 1 to 3; unlisted units stay 0.
 */
public final class SpeedUnitMap {

    // case index of each speed unit, looked up by the unit's ordinal
    public static final int[] UNIT_INDEX = new int[Speed.Unit.values().length];

    static {
        UNIT_INDEX[Speed.Unit.BitPerSecond.ordinal()] = 1;
        UNIT_INDEX[Speed.Unit.KilobitPerSecond.ordinal()] = 2;
        UNIT_INDEX[Speed.Unit.MegabitPerSecond.ordinal()] = 3;
    }

}
