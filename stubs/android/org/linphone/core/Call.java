// Stand-in for the liblinphone SDK's Call: a call's direction, parties, state and timing, moved on by its Core.
package org.linphone.core;

public class Call {
    public enum State { Idle, OutgoingInit, OutgoingRinging, IncomingReceived, IncomingEarlyMedia, Connected, StreamsRunning, End, Error, Released }

    public enum Dir { Outgoing, Incoming }

    public enum Status { Success, Aborted, Missed, Declined }

    private final Core core;
    private final Dir dir;
    private final Address from;
    private final Address to;
    private final long startDate = System.currentTimeMillis() / 1000;
    private long connectedAt;
    private State state;

    Call(Core core, Dir dir, Address from, Address to, State state) {
        this.core = core;
        this.dir = dir;
        this.from = from;
        this.to = to;
        this.state = state;
    }

    public State getState() {
        return state;
    }

    public Dir getDir() {
        return dir;
    }

    public Address getRemoteAddress() {
        return dir == Dir.Outgoing ? to : from;
    }

    /** Seconds since the call connected, 0 before. */
    public int getDuration() {
        return connectedAt == 0 ? 0 : (int) ((System.currentTimeMillis() - connectedAt) / 1000);
    }

    public void accept() {
        acceptWithParams(null);
    }

    /**
     * The params are ignored here, unlike the SDK, which applies them to the call. The call then
     * moves straight to Connected and then StreamsRunning within this method, and listeners hear
     * both changes in that order.
     */
    public void acceptWithParams(CallParams params) {
        if (state == State.IncomingReceived || state == State.IncomingEarlyMedia || state == State.OutgoingRinging) {
            connectedAt = System.currentTimeMillis();
            core.changeState(this, State.Connected, "Connected");
            core.changeState(this, State.StreamsRunning, "Streams running");
        }
    }

    public void terminate() {
        if (state != State.End && state != State.Error && state != State.Released) {
            core.end(this, State.End, connectedAt != 0 ? Status.Success : dir == Dir.Incoming ? Status.Missed : Status.Aborted, "Call ended");
        }
    }

    /** The call failed for the given reason (e.g. the remote side refused it). */
    public void fail(Reason reason) {
        core.end(this, State.Error, dir == Dir.Incoming ? Status.Missed : Status.Aborted, reason.toString());
    }

    void setState(State state) {
        this.state = state;
    }

    CallLog toLog(Status status) {
        return new CallLog(dir, status, from, to, startDate, getDuration());
    }
}
