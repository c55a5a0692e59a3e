// Stand-in for the liblinphone SDK's CallLog: the record of one ended call.
package org.linphone.core;

public class CallLog {
    private final Call.Dir dir;
    private final Call.Status status;
    private final Address from;
    private final Address to;
    private final long startDate;
    private final int duration;

    CallLog(Call.Dir dir, Call.Status status, Address from, Address to, long startDate, int duration) {
        this.dir = dir;
        this.status = status;
        this.from = from;
        this.to = to;
        this.startDate = startDate;
        this.duration = duration;
    }

    public Call.Dir getDir() {
        return dir;
    }

    public Call.Status getStatus() {
        return status;
    }

    public Address getFromAddress() {
        return from;
    }

    public Address getToAddress() {
        return to;
    }

    /** Seconds since the epoch, as the SDK gives it. */
    public long getStartDate() {
        return startDate;
    }

    public int getDuration() {
        return duration;
    }
}
