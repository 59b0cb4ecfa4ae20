package com.zendeno.frontend.exec;

import java.io.IOException;
import java.util.List;

/**
 * A command that runs either here as a process or, in its serialized form (a list of tokens),
 * on the other side of a ChannelMultiplexer that carries its streams back.
 */
public abstract class CommandBase {

    /**
     * The tokens from which the command is built again on the side that runs it.
     */
    protected abstract List<String> serialize();

    /**
     * Starts the command as a local process.
     */
    public abstract Process start() throws IOException;

    /**
     * Starts the command and connects its streams to the channel with the given id.
     */
    public abstract StreamChannel openChannel(ChannelMultiplexer multiplexer, short commandId) throws IOException;
}
