/*
 * Stands in for the PC on the phone's network: a test host in a network namespace that this run
 * creates (ip netns), joined to this machine by a veth pair with private addresses of its own,
 * running DisplayBridgeStub as its own JVM. start() returns once the stub has printed its
 * fingerprint and token; close() stops the stub and removes the namespace and the pair.
 * Needs root. Only the addresses made here are ever used.
 */
package com.obleria.stubs

import java.io.File

class DisplayBridgeHost private constructor(
    private val namespace: String,
    private val process: Process,
    /** The stub's private address inside the namespace. */
    val address: String,
    val fingerprint: String,
    val token: String
) : AutoCloseable {
    private val hook = Thread { close() }.also { Runtime.getRuntime().addShutdownHook(it) }

    override fun close() {
        process.destroy()
        process.waitFor()
        // Removing the namespace also removes both ends of the veth pair.
        ip("netns", "del", namespace)
        runCatching { Runtime.getRuntime().removeShutdownHook(hook) }
    }

    companion object {
        /** classPath must hold the stub, the app's classes, BouncyCastle and org.json. */
        fun start(
            classPath: String = System.getProperty("java.class.path"),
            previewSeconds: Long = 600
        ): DisplayBridgeHost {
            // Names and the 10.213.N.0/30 subnet follow this process id, so runs side by side do
            // not meet.
            val id = ProcessHandle.current().pid()
            val namespace = "obleria-pc-$id"
            val hostLink = "obh$id"
            val peerLink = "obp$id"
            val subnet = "10.213.${id % 256}"
            ip("netns", "del", namespace)
            ip("link", "del", hostLink)
            listOf(
                listOf("netns", "add", namespace),
                listOf("link", "add", hostLink, "type", "veth", "peer", "name", peerLink),
                listOf("link", "set", peerLink, "netns", namespace),
                listOf("addr", "add", "$subnet.1/30", "dev", hostLink),
                listOf("link", "set", hostLink, "up"),
                listOf("-n", namespace, "addr", "add", "$subnet.2/30", "dev", peerLink),
                listOf("-n", namespace, "link", "set", peerLink, "up"),
                listOf("-n", namespace, "link", "set", "lo", "up")
            ).forEach { check(ip(*it.toTypedArray()) == 0) { "ip ${it.joinToString(" ")} failed" } }
            val java = File(System.getProperty("java.home"), "bin/java").path
            val process = ProcessBuilder(
                "ip", "netns", "exec", namespace, java, "-Xmx96m", "-cp", classPath,
                DisplayBridgeStub::class.java.name, previewSeconds.toString()
            ).redirectErrorStream(true).start()
            val output = process.inputStream.bufferedReader()
            val printed = mutableMapOf<String, String>()
            while (true) {
                val line = output.readLine() ?: run {
                    ip("netns", "del", namespace)
                    error("The display bridge stand-in stopped: $printed")
                }
                println("[display bridge] $line")
                if (line.startsWith("Listening")) break
                line.split(": ", limit = 2).takeIf { it.size == 2 }?.let { printed[it[0]] = it[1] }
            }
            // The stub keeps logging its requests to this process's output until close() ends it.
            Thread { runCatching { output.forEachLine { println("[display bridge] $it") } } }.apply { isDaemon = true }.start()
            return DisplayBridgeHost(
                namespace, process, "$subnet.2",
                printed.getValue("Fingerprint"), printed.getValue("Token")
            )
        }

        private fun ip(vararg args: String): Int =
            ProcessBuilder(listOf("ip") + args).redirectErrorStream(true)
                .redirectOutput(ProcessBuilder.Redirect.DISCARD).start().waitFor()
    }
}
