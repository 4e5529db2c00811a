package com.example.persamobile

import java.util.concurrent.CopyOnWriteArrayList
import kotlin.concurrent.thread
import org.junit.rules.ExternalResource

/** Starts stubs/persa_stub.py on a free port for one test and keeps the lines it prints. */
class PersaStub : ExternalResource() {
    private lateinit var process: Process
    private val printed = CopyOnWriteArrayList<String>()
    lateinit var url: String
        private set

    override fun before() {
        // Port 0 lets the script pick a free port. The first line it prints must contain the URL
        // it listens on.
        process = ProcessBuilder("python3", "stubs/persa_stub.py", "--port", "0")
            .redirectErrorStream(true)
            .start()
        val reader = process.inputStream.bufferedReader()
        url = "http://" + reader.readLine().substringAfter("http://")
        // Reading the remaining output keeps the process from blocking on a full pipe, and stores
        // the lines for tests to inspect.
        thread(isDaemon = true) { reader.forEachLine { printed += it } }
    }

    override fun after() {
        process.destroyForcibly()
    }

    /** Holds the stand-in, so that requests sent until [resume] stay in flight. */
    fun pause() = signal("STOP")

    fun resume() = signal("CONT")

    private fun signal(name: String) {
        // STOP freezes the process without closing its socket, so requests hang until CONT. This
        // relies on a `kill` command being available.
        ProcessBuilder("kill", "-$name", process.pid().toString()).start().waitFor()
    }

    fun printed(): List<String> = printed.toList()
}
