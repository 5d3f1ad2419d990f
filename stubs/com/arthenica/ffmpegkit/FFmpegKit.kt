// Stand-in for FFmpegKit (com.arthenica.ffmpegkit). The real library is not served by the Maven
// registry here, so this one runs the host's ffmpeg program (/usr/bin/ffmpeg) in a process,
// reporting its real exit code, output and progress. Only the members the app calls are provided.
package com.arthenica.ffmpegkit

import java.io.File
import java.io.PrintWriter
import java.io.StringWriter
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicLong
import kotlin.concurrent.thread

object FFmpegKit {
    private const val FFMPEG = "/usr/bin/ffmpeg"
    private val nextSessionId = AtomicLong(1)
    private val processes = ConcurrentHashMap<Long, Process>()
    private val frameRegex = Regex("""frame=\s*(\d+)""")
    private val timeRegex = Regex("""time=\s*(-?)(\d+):(\d+):(\d+(?:\.\d+)?)""")
    private val speedRegex = Regex("""speed=\s*([0-9.e+-]+)x""")

    /** Runs the command and returns once ffmpeg has exited. */
    @JvmStatic
    fun execute(command: String): FFmpegSession {
        val session = FFmpegSession(nextSessionId.getAndIncrement())
        runSession(session, command, null, null)
        return session
    }

    /** Runs the command on a background thread; [completeCallback] is called there when ffmpeg exits. */
    @JvmStatic
    fun executeAsync(
        command: String,
        completeCallback: FFmpegSessionCompleteCallback?,
        logCallback: LogCallback?,
        statisticsCallback: StatisticsCallback?,
    ): FFmpegSession {
        val session = FFmpegSession(nextSessionId.getAndIncrement())
        // Every call starts a new thread with no limit, whereas FFmpegKit runs async sessions on a
        // bounded executor.
        thread(name = "ffmpegkit-${session.sessionId}", isDaemon = true) {
            runSession(session, command, logCallback, statisticsCallback)
            completeCallback?.apply(session)
        }
        return session
    }

    /** Stops every running ffmpeg process (SIGTERM); their sessions get ffmpeg's exit code. */
    @JvmStatic
    fun cancel() {
        // The process handle signals ffmpeg without closing its output pipe, so the rest is still read.
        processes.values.forEach { it.toHandle().destroy() }
    }

    private fun runSession(session: FFmpegSession, command: String, logCallback: LogCallback?, statisticsCallback: StatisticsCallback?) {
        try {
            val process = ProcessBuilder(listOf(FFMPEG) + splitArguments(command))
                .redirectErrorStream(true)
                .redirectInput(ProcessBuilder.Redirect.from(File("/dev/null")))
                .start()
            processes[session.sessionId] = process
            try {
                readOutput(session, process, logCallback, statisticsCallback)
                session.returnCode = ReturnCode(process.waitFor())
            } finally {
                processes.remove(session.sessionId)
            }
        } catch (e: Exception) {
            session.failStackTrace = StringWriter().also { e.printStackTrace(PrintWriter(it)) }.toString()
        }
    }

    // ffmpeg ends its status lines with '\r', so both '\r' and '\n' end a line.
    private fun readOutput(session: FFmpegSession, process: Process, logCallback: LogCallback?, statisticsCallback: StatisticsCallback?) {
        val line = StringBuilder()
        val buffer = CharArray(4096)
        process.inputStream.reader().use { reader ->
            while (true) {
                val n = reader.read(buffer)
                if (n < 0) break
                session.appendOutput(buffer, n)
                for (i in 0 until n) {
                    val c = buffer[i]
                    if (c == '\n' || c == '\r') {
                        if (line.isNotEmpty()) handleLine(session.sessionId, line.toString(), logCallback, statisticsCallback)
                        line.setLength(0)
                    } else {
                        line.append(c)
                    }
                }
            }
        }
        if (line.isNotEmpty()) handleLine(session.sessionId, line.toString(), logCallback, statisticsCallback)
    }

    private fun handleLine(sessionId: Long, line: String, logCallback: LogCallback?, statisticsCallback: StatisticsCallback?) {
        logCallback?.apply(Log(line))
        val time = timeRegex.find(line) ?: return
        if (!line.contains("frame=") && !line.contains("size=")) return
        val (sign, hours, minutes, seconds) = time.destructured
        val millis = (hours.toLong() * 3600 + minutes.toLong() * 60) * 1000 + seconds.toDouble() * 1000
        val statistics = Statistics(
            sessionId = sessionId,
            videoFrameNumber = frameRegex.find(line)?.groupValues?.get(1)?.toInt() ?: 0,
            time = if (sign == "-") -millis else millis,
            speed = speedRegex.find(line)?.groupValues?.get(1)?.toDoubleOrNull() ?: 0.0,
        )
        FFmpegKitConfig.statisticsCallback?.apply(statistics)
        statisticsCallback?.apply(statistics)
    }

    /** Splits a command line at whitespace; single or double quotes group text and are removed. */
    internal fun splitArguments(command: String): List<String> {
        val arguments = ArrayList<String>()
        val current = StringBuilder()
        var inArgument = false
        var quote: Char? = null
        for (c in command) {
            when {
                quote != null -> if (c == quote) quote = null else current.append(c)
                c == '"' || c == '\'' -> { quote = c; inArgument = true }
                c.isWhitespace() -> if (inArgument) {
                    arguments += current.toString()
                    current.setLength(0)
                    inArgument = false
                }
                else -> { current.append(c); inArgument = true }
            }
        }
        if (inArgument) arguments += current.toString()
        return arguments
    }
}
