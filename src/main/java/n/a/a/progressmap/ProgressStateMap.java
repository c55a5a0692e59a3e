package n.a.a.progressmap;

import common.transfer.core.model.TransferState;

/**
 * Maps each TransferState ordinal to a switch case number; states not listed here stay 0.
 */
public final class ProgressStateMap {

    // case index of each transfer state, looked up by the state's ordinal
    public static final int[] STATE_INDEX = new int[TransferState.values().length];

    static {
        STATE_INDEX[TransferState.InProgress.ordinal()] = 1;
        STATE_INDEX[TransferState.Error.ordinal()] = 2;
        STATE_INDEX[TransferState.Success.ordinal()] = 3;
        STATE_INDEX[TransferState.Completed.ordinal()] = 4;
    }

}
