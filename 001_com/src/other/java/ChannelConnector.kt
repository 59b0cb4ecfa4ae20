/*
 * Passes a send and a receive channel of `aa` to `z`, and overrides `a()` to do nothing.
 */
import com.zendeno.integrations.a.aa
import com.zendeno.integrations.a.z

import kotlinx.coroutines.channels.ReceiveChannel
import kotlinx.coroutines.channels.SendChannel

internal class ChannelConnector(sender: SendChannel<aa>, receiver: ReceiveChannel<aa>) :
    z(sender, receiver) {
    override fun a() {}
}
