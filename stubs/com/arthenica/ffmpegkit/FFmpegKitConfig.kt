// Stand-in for FFmpegKit's FFmpegKitConfig (com.arthenica.ffmpegkit). The real library is not served
// by the Maven registry here; see FFmpegKit. Holds the global statistics callback.
package com.arthenica.ffmpegkit

object FFmpegKitConfig {
    @Volatile
    internal var statisticsCallback: StatisticsCallback? = null
        private set

    /** Sets the callback that receives the statistics of every session. */
    @JvmStatic
    fun enableStatisticsCallback(callback: StatisticsCallback?) {
        statisticsCallback = callback
    }
}
