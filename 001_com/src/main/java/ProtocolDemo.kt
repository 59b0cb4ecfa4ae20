/*
 * Sends sample commands through a writer `j` and prints what lands in an in-memory channel, all
 * inside one blocking coroutine. Once the commands are passed to `writer.a` and `writer.c()`
 * returns, the code drains `channel1`. It prints each message as pretty JSON or as escaped bytes,
 * and copies it into `channel3`. `channel3` then becomes the receive side of a second connector
 * given to a fresh `j`. That reader's `b()` results are printed through reflection.
 */
import com.zendeno.core.h.al
import com.zendeno.core.h.h
import com.zendeno.core.h.l
import com.zendeno.frontend.e.b.a.c
import com.zendeno.integrations.a.aa
import com.zendeno.integrations.a.j
import com.zendeno.integrations.commands.Command
import com.zendeno.integrations.commands.DataCommand
import com.zendeno.integrations.commands.GraphConfiguration
import com.zendeno.integrations.commands.LoadSnapshotCommand
import com.zendeno.integrations.commands.ProbeDescriptor
import com.zendeno.integrations.commands.RecordingType
import com.zendeno.integrations.commands.SetRecordingCommand
import com.zendeno.integrations.commands.ThreadStatus
import com.zendeno.integrations.data.ClassDescriptor
import com.zendeno.integrations.data.FilePath
import com.zendeno.integrations.data.MethodDescriptor
import com.zendeno.integrations.data.MethodEdge
import com.zendeno.integrations.data.MethodGraph
import com.zendeno.integrations.data.MethodNode

import java.io.EOFException

import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json

import kotlin.reflect.KVisibility
import kotlin.reflect.full.memberProperties

object ProtocolDemo {
    @JvmStatic
    fun main(args: Array<String>): Unit = runBlocking {
        // Unlimited capacity means sends into `channel1` never suspend, so messages can pile up
        // until the drain loop reads them; `channel2` has the default rendezvous capacity.
        val channel1 = Channel<aa>(Channel.UNLIMITED)
        val channel2 = Channel<aa>()
        val channelConnector = ChannelConnector(channel1, channel2)
        val writer = j(
            c.a()
        )
        writer.a(channelConnector)
        writer.a(SetRecordingCommand("123", RecordingType.MEMORY, true))
        writer.a(LoadSnapshotCommand(FilePath("testFile"), false))
        writer.a(
            DataCommand.ProbeNameDataCommand(
                "123",
                listOf(
                    ProbeDescriptor(
                        "jdbc",
                        "testDescription",
                        "testCategory", false
                    )
                )
            )
        )
        val graphConfiguration =
            GraphConfiguration.CpuConfiguration(true, ThreadStatus.ALL, "test")
        graphConfiguration.root =
            listOf(MethodDescriptor(44, "testMethod15", "()V", ClassDescriptor(225, "testClass4", 0, true)),
                MethodDescriptor(162, "testMethod1", "()V", ClassDescriptor(22, "testClass1", 0, true)))
        // Nodes 1 and 3 get identical method and class arguments, as do nodes 2 and 4, so the
        // graph holds duplicates by value.
        val methodNode1 = MethodNode(al(12, "testMethod1", "()V", h(22, l.PAYLOAD_CLASS, "testClass1", false)))
            .applyStats(2,10,5)
        val methodNode2 = MethodNode(al(13, "testMethod2", "()V", h(23, l.PAYLOAD_CLASS, "testClass2", false)))
            .applyStats(3,20,10)
        val methodNode3 = MethodNode(al(12, "testMethod1", "()V", h(22, l.PAYLOAD_CLASS, "testClass1", false)))
            .applyStats(3, 12, 6)
        val methodNode4 = MethodNode(al(13, "testMethod2", "()V", h(23, l.PAYLOAD_CLASS, "testClass2", false)))
            .applyStats(7, 22, 12)
        val methodNode5 = MethodNode(al(14, "testMethod3", "()V", h(23, l.PAYLOAD_CLASS, "testClass2", false)))
            .applyStats(7, 22, 12)
        // Two edges, with third arguments 20 and 40, each link a testMethod1 node to a testMethod2
        // node; node 5 appears in no edge.
        val methodGraph = MethodGraph(
            listOf(methodNode1, methodNode2, methodNode3, methodNode4, methodNode5),
            listOf(
                MethodEdge(methodNode1, methodNode2, 20),
                MethodEdge(methodNode3, methodNode4, 40)
            )
        )
        writer.a(DataCommand.MethodGraphDataCommand(methodGraph, graphConfiguration))
        writer.c()
        val channel3 = Channel<aa>(Channel.UNLIMITED)
        // The loop ends the moment `channel1` holds nothing; it does not wait for further sends or
        // a close.
        while (!channel1.isEmpty) {
            val message = channel1.receive()
            // Each message goes unchanged into `channel3`, keeping the same order, before it is
            // printed.
            channel3.send(message)
            val bytes = message.a()
            println("Message size: ${bytes.size}")
            // A first byte of '{' picks the JSON path, which decodes the bytes as UTF-8; any other
            // first byte is printed byte by byte.
            if (bytes[0] == '{'.code.toByte()) {
                printPrettyJson(message.a().decodeToString())
            } else {
                printBytes(bytes)
            }
        }

        val reader = j()
        // The sender here is a fresh rendezvous channel that nothing in this code receives from.
        val channelConnector2 = ChannelConnector(Channel(), channel3)
        reader.a(channelConnector2)

        try {
            var next: Command?
            while (!channel3.isEmpty) {
                next = reader.b()
                next?.let { println(it.toReadableString()) }
            }
        }
        catch (ignore: EOFException) {}

    }

    /**
     * This sets the three stats and returns the same node, so it chains straight after the
     * constructor.
     */
    fun <T> MethodNode<T>.applyStats(count: Long, value: Long, selfValue: Long) =  apply {
        this.count = count
        this.value = value
        this.selfValue = selfValue
    }

    /**
     * Builds "Name(prop=value, ...)" by calling the getter of every public member property on
     * this; this needs kotlin-reflect at runtime.
     */
    fun Any.toReadableString() = "${this::class.simpleName}(${
        this::class.memberProperties.filter { it.visibility == KVisibility.PUBLIC }.joinToString(", ") { "${it.name}=${it.getter.call(this)}" }
    })"

    /**
     * Parses into a `JsonElement` and re-encodes it with pretty printing; malformed text makes
     * `parseToJsonElement` throw.
     */
    fun printPrettyJson(json: String) {
        val format = Json { prettyPrint = true }
        val prettyJson = format.parseToJsonElement(json)
        println(format.encodeToString(prettyJson))
    }

    fun printBytes(data: ByteArray) {
        data.forEach {
            val char = it.toInt().toChar()
            if (char in ' '..<'\u007f') {
                print(char)
            } else {
                print("{%02X}".format(it))
            }
        }
        println()
    }
}
