package com.fennevia.novolume

import android.content.Context
import android.content.SharedPreferences
import android.os.Build
import android.os.VibrationEffect
import android.os.Vibrator
import android.os.VibratorManager
import android.util.Log

class VolumeHapticManager(private val context: Context) {

    private val prefs: SharedPreferences = context.getSharedPreferences("AppPrefs", Context.MODE_PRIVATE)
    /**
     * Lazy, so the system service is looked up only when first used. The init block touches it
     * right away, however.
     */
    private val vibrator: Vibrator by lazy {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            val vibratorManager = context.getSystemService(Context.VIBRATOR_MANAGER_SERVICE) as VibratorManager
            vibratorManager.defaultVibrator
        } else {
            context.getSystemService(Context.VIBRATOR_SERVICE) as Vibrator
        }
    }

    // Track haptic types for proper feedback
    private enum class HapticType {
        LIGHT,      // Light tick for minor changes
        LIGHT_SLOW, // Light tick for slow precision drag
        STRONG,     // Strong pulse for notable points
        SYSTEM_ALERT, // System-like alert haptic
        KEY_PRESS,  // Key press haptic
        BOUNDARY,   // Special haptic for 0/100 boundary bounce
        TAP,        // Tap haptic for wheel touch
        NONE        // No haptic
    }

    companion object {
        private const val TAG = "VolumeHapticManager"
        private const val HAPTIC_THROTTLE_MS = 10L
        private const val SLOW_DRAG_THRESHOLD_MS = 20L // Threshold for detecting slow drag

        // Default points that should get strong haptic feedback
        private val strongHapticPoints = setOf(
            6, 12, 18, 25, 31, 37, 43, 50, 56, 62, 68, 75, 81, 87, 93
        )
    }

    var lightHapticDuration = 10L
    var strongHapticDuration = 50L
    var boundaryHapticDuration = 200L // Special duration for 0/100 boundary bounce
    var tappingHapticDuration = 20L // Duration for wheel tapping haptic
    private var hapticsEnabled = true

    init {
        Log.d(TAG, "Initializing VolumeHapticManager")
        reloadSettings()

        // Log vibrator capabilities
        Log.d(TAG, "Vibrator has vibrator: ${vibrator.hasVibrator()}")
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            Log.d(TAG, "Vibrator has amplitude control: ${vibrator.hasAmplitudeControl()}")
        }
    }

    /**
     * Reload settings from SharedPreferences.
     * Call this when settings might have changed.
     */
    fun reloadSettings() {
        // The pref default is false, so haptics stay off until enabled, whatever the field
        // initializer says.
        hapticsEnabled = prefs.getBoolean("haptics_enabled", false)
        lightHapticDuration = prefs.getLong("light_haptic_duration", 10L)
        strongHapticDuration = prefs.getLong("strong_haptic_duration", 50L)
        boundaryHapticDuration = prefs.getLong("boundary_haptic_duration", 200L)
        tappingHapticDuration = prefs.getLong("tapping_haptic_duration", 20L)
        Log.d(TAG, "Reloaded settings: Enabled=$hapticsEnabled, Light=$lightHapticDuration, Strong=$strongHapticDuration, Boundary=$boundaryHapticDuration, Tapping=$tappingHapticDuration")
    }

    private var lastHapticTime = 0L
    private var lastVolume = -1
    private var lastVolumeChangeTime = 0L
    private var isDraggingSlow = false
    private var boundaryHapticTriggered = false // Track if boundary haptic was triggered

    /**
     * Called when the volume is changed.
     * @param newVolume The new volume percentage (0-100)
     * @param isUserInteraction True if the change was due to user interaction, false if programmatic
     */
    fun onVolumeChanged(newVolume: Int, isUserInteraction: Boolean = true) {
        // Programmatic changes never vibrate and never update the tracking state.
        if (!hapticsEnabled || !isUserInteraction) return

        // Only provide feedback if the vibrator is available
        if (!vibrator.hasVibrator()) return

        val now = System.currentTimeMillis()
        // Events within 10 ms of the last haptic are dropped, including their state update, so
        // lastVolume keeps the older value.
        val shouldThrottle = now - lastHapticTime < HAPTIC_THROTTLE_MS

        // Always allow haptic for boundary values (0/100)
        val isBoundaryValue = newVolume == 0 || newVolume == 100

        // Apply throttling for regular values
        if (shouldThrottle && !isBoundaryValue) return

        // Check if user is dragging slowly
        if (lastVolume != -1 && newVolume != 0 && newVolume != 100) {
            val timeSinceLastChange = now - lastVolumeChangeTime
            isDraggingSlow = timeSinceLastChange > SLOW_DRAG_THRESHOLD_MS
        }

        // Choose haptic type based on volume value
        val hapticType = when {
            // Boundary haptic ONLY triggered for volume == 0 or 100
            isBoundaryValue -> {
                // Fires once per visit to a boundary. Staying at 0 or 100 gives NONE until a
                // non-boundary value re-arms it.
                if (!boundaryHapticTriggered) {
                    boundaryHapticTriggered = true
                    HapticType.BOUNDARY
                } else {
                    HapticType.NONE // Already triggered at boundary
                }
            }

            // Strong haptic whenever newVolume is one of the strongHapticPoints
            strongHapticPoints.contains(newVolume) -> {
                boundaryHapticTriggered = false // Re-arm the boundary haptic
                HapticType.STRONG
            }
            // Default/Light haptic (only for non-boundary, non-strong points, once per value)
            else -> {
                boundaryHapticTriggered = false // Reset boundary trigger when moving away
                // Repeated reports of the same light value give no tick. Strong points repeat each
                // time they are reported.
                if (lastVolume != newVolume) {
                    HapticType.LIGHT
                } else {
                    HapticType.NONE // Already played haptic for this value
                }
            }

        }

        Log.d(TAG, "Triggering haptic: type=$hapticType, volume=$newVolume, slowDrag=$isDraggingSlow, boundaryTriggered=$boundaryHapticTriggered")
        triggerHaptic(hapticType)

        // Update state
        lastHapticTime = now
        lastVolumeChangeTime = now
        lastVolume = newVolume
    }

    private fun triggerHaptic(type: HapticType) {
        // Repeats the enabled and vibrator checks because the key-press and tap entry points skip
        // the hasVibrator test.
        if (!hapticsEnabled || !vibrator.hasVibrator() || type == HapticType.NONE) return

        try {
            when (type) {
                HapticType.LIGHT, HapticType.LIGHT_SLOW -> {
                    // Light: Single short tick (10ms default)
                    vibrator.vibrateWithDuration(lightHapticDuration)
                }

                HapticType.STRONG -> {
                    // Strong: Single longer pulse (50ms default)
                    vibrator.vibrateWithDuration(strongHapticDuration)
                }

                HapticType.SYSTEM_ALERT -> {
                    // System-like alert: Double pulse pattern
                    val timings = longArrayOf(0, 30, 50, 30) // Wait, ON, OFF, ON pattern
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        if (vibrator.hasAmplitudeControl()) {
                            val amplitudes = intArrayOf(0, 255, 0, 255) // Full amplitude for both pulses
                            vibrator.vibrate(
                                VibrationEffect.createWaveform(
                                    timings,
                                    amplitudes,
                                    -1 // Don't repeat
                                )
                            )
                        } else {
                            vibrator.vibrate(
                                VibrationEffect.createWaveform(
                                    timings,
                                    -1 // Don't repeat
                                )
                            )
                        }
                    } else {
                        @Suppress("DEPRECATION")
                        vibrator.vibrate(timings, -1)
                    }
                }

                HapticType.KEY_PRESS -> {
                    // Key press: Quick single tick (similar to system keyboard)
                    vibrator.vibrateWithDuration(lightHapticDuration)
                }

                HapticType.BOUNDARY -> {
                    // Double pulse
                    val timings = longArrayOf(0, boundaryHapticDuration, 100, boundaryHapticDuration) // Wait, ON, OFF, ON pattern
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        if (vibrator.hasAmplitudeControl()) {
                            // 0 keeps the gap segments off.
                            val amplitudes = intArrayOf(0, VibrationEffect.DEFAULT_AMPLITUDE, 0, VibrationEffect.DEFAULT_AMPLITUDE)
                            vibrator.vibrate(
                                VibrationEffect.createWaveform(
                                    timings,
                                    amplitudes,
                                    -1 // Don't repeat
                                )
                            )
                        } else {
                            vibrator.vibrate(
                                VibrationEffect.createWaveform(
                                    timings,
                                    -1 // Don't repeat
                                )
                            )
                        }
                    } else {
                        @Suppress("DEPRECATION")
                        vibrator.vibrate(timings, -1)
                    }
                }

                HapticType.TAP -> {
                    // Tap: Quick, soft tick for wheel touch
                    vibrator.vibrateWithDuration(tappingHapticDuration)
                }
                // NONE is handled by the early return above
                HapticType.NONE -> {}
            }
        } catch (e: Exception) {
            Log.e(TAG, "Error triggering haptic feedback: ${e.message}")
        }
    }

    // Helper function to simplify vibration call
    private fun Vibrator.vibrateWithDuration(duration: Long) {
        // Durations come from prefs, which may hold zero or negative values, and createOneShot
        // rejects values that are not positive.
        if (duration <= 0) return // Do not vibrate if duration is zero or less

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            this.vibrate(VibrationEffect.createOneShot(duration, VibrationEffect.DEFAULT_AMPLITUDE))
        } else {
            @Suppress("DEPRECATION")
            this.vibrate(duration)
        }
    }


    fun onVolumeKeyPress() {
        if (!hapticsEnabled) return
        triggerHaptic(HapticType.KEY_PRESS)
    }

    /**
     * Called when the wheel overlay is tapped.
     */
    fun onWheelTap() {
        if (!hapticsEnabled) return
        triggerHaptic(HapticType.TAP)
    }

    /**
     * Reset the haptic state (call when starting a new interaction)
     */
    fun reset() {
        Log.d(TAG, "Resetting haptic manager state")
        lastVolume = -1
        isDraggingSlow = false
        lastVolumeChangeTime = 0L
        boundaryHapticTriggered = false // Reset boundary trigger flag
    }
}
