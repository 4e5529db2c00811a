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
        process = ProcessBuilder("python3", "stubs/persa_stub.py", "--port", "0")
            .redirectErrorStream(true)
            .start()
        val reader = process.inputStream.bufferedReader()
        url = "http://" + reader.readLine().substringAfter("http://")
        thread(isDaemon = true) { reader.forEachLine { printed += it } }
    }

    override fun after() {
        process.destroy()
    }

    fun printed(): List<String> = printed.toList()
}
