/*
 * Wraps a frame send channel and a frame receive channel as a connection that always reports open
 * and does nothing when closed.
 */
import com.zendeno.integrations.launcher.ChannelConnection
import com.zendeno.integrations.launcher.Frame
import kotlinx.coroutines.channels.ReceiveChannel
import kotlinx.coroutines.channels.SendChannel

class AlwaysOpenConnection(
    sender: SendChannel<Frame>,
    receiver: ReceiveChannel<Frame>,
) : ChannelConnection(sender, receiver) {
    override suspend fun close() {
    }

    override val isOpen: Boolean
        get() = true
}
