package n.a.a.progressmap;

import net.gotev.uploadservice.data.UploadStatus;

/**
 * Maps each UploadStatus ordinal to a switch case number; states not listed here stay 0.
 */
public final class ProgressStateMap {

    // case index of each transfer state, looked up by the state's ordinal
    public static final int[] STATE_INDEX = new int[UploadStatus.values().length];

    static {
        STATE_INDEX[UploadStatus.InProgress.ordinal()] = 1;
        STATE_INDEX[UploadStatus.Error.ordinal()] = 2;
        STATE_INDEX[UploadStatus.Success.ordinal()] = 3;
        STATE_INDEX[UploadStatus.Completed.ordinal()] = 4;
    }

}
