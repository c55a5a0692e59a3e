package org.jivesoftware.smack;

import java.nio.channels.ClosedChannelException;
import java.nio.channels.SelectableChannel;
import java.nio.channels.SelectionKey;

import org.jivesoftware.smack.fsm.AbstractXmppStateMachineConnection;
import org.jivesoftware.smack.fsm.StateDescriptor;
import org.jivesoftware.smack.fsm.StateDescriptorGraph;

/**
 * An abstract super-class for XMPP connection implementations that are using NIO.
 *
 */
public abstract class AbstractXmppNioConnection extends AbstractXmppStateMachineConnection {

    public AbstractXmppNioConnection(final ConnectionConfiguration configuration, StateDescriptorGraph.GraphVertex<StateDescriptor> initialVertex) {
        super(configuration, initialVertex);
    }

    /**
     * Register a selectable channel with the connections single selector.
     * <p>
     * Generally it is a bad idea to modify the interestOps of the returned SelectionKey directly as this makes the
     * state of the selector inconsistent. Use {@link #setInterestOps(SelectionKey, int)} instead.
     * </p>
     *
     * @param channel the selectable channel to register.
     * @param interestSet the Selection Operation interest set backing the selection key.
     * @param callback a callback that get called once the channel is ready.
     * @return the selection key created.
     * @throws ClosedChannelException in case <code>channel</code> is already closed.
     */
    public SelectionKey registerWithSelector(SelectableChannel channel, int interestSet, SmackReactor.ChannelSelectedCallback callback) throws ClosedChannelException {
        // The key belongs to the reactor's selector. Change its interest set only through
        // setInterestOps.
        return SMACK_REACTOR.registerWithSelector(channel, interestSet, callback);
    }

    /**
     * Set the interestOps of a selection key associated with the connection's selector.
     * <p>
     * This method properly manages the connection's selector, so unlike {@link SelectionKey#interestOps(int)} will
     * cause this connection's selector to stay consistent.
     * </p>
     *
     * @param key the SelectionKey for which the interestOps should be set.
     * @param interestSet the interest set to apply.
     */
    public void setInterestOps(SelectionKey key, int interestSet) {
        // Delegates to the reactor so that the change is applied under the reactor's control and
        // does not bypass it.
        SMACK_REACTOR.setInterestOps(key, interestSet);
    }

}
