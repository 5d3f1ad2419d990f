// Stand-in for FFmpegKit's session and result types (com.arthenica.ffmpegkit). The real library is not
// served by the Maven registry here; see FFmpegKit, which fills these in from the ffmpeg process.
package com.arthenica.ffmpegkit

/** One ffmpeg run. [returnCode] stays null until ffmpeg exits, and if it could not be started. */
class FFmpegSession internal constructor(val sessionId: Long) {
    private val outputText = StringBuffer()

    @Volatile
    var returnCode: ReturnCode? = null
        internal set

    /** Stack trace of the exception that stopped the run, if any. */
    @Volatile
    var failStackTrace: String? = null
        internal set

    /** Everything ffmpeg wrote to stdout and stderr so far. */
    val output: String
        get() = outputText.toString()

    internal fun appendOutput(chars: CharArray, count: Int) {
        outputText.append(chars, 0, count)
    }
}

/** The exit code of an ffmpeg process. */
class ReturnCode(val value: Int) {
    override fun toString(): String = value.toString()

    companion object {
        @JvmStatic
        fun isSuccess(returnCode: ReturnCode?): Boolean = returnCode?.value == 0
    }
}

/** One line of ffmpeg output. */
class Log(val message: String)

/** Progress parsed from one ffmpeg status line; [time] is the output position in milliseconds. */
class Statistics(
    val sessionId: Long,
    val videoFrameNumber: Int,
    val time: Double,
    val speed: Double,
)

fun interface FFmpegSessionCompleteCallback {
    fun apply(session: FFmpegSession)
}

fun interface LogCallback {
    fun apply(log: Log)
}

fun interface StatisticsCallback {
    fun apply(statistics: Statistics)
}
