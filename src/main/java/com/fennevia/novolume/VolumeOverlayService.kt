package com.fennevia.novolume

import android.accessibilityservice.AccessibilityService
import android.content.SharedPreferences
import android.graphics.PixelFormat
import android.graphics.Typeface
import android.media.AudioManager
import android.os.Handler
import android.os.Looper
import android.util.TypedValue
import android.view.Gravity
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.WindowManager
import android.view.accessibility.AccessibilityEvent
import android.widget.FrameLayout
import androidx.core.content.res.ResourcesCompat

/**
 * Shows the volume dial overlay on a volume key press. MainServiceLink hands the settings
 * screens' changes to the connected instance.
 */
class VolumeOverlayService : AccessibilityService() {

    companion object {
        /**
         * Set last in onServiceConnected and cleared first in onDestroy. Callers therefore reach
         * only a fully set-up service.
         */
        var instance: VolumeOverlayService? = null
            private set
    }

    private lateinit var prefs: SharedPreferences
    private lateinit var windowManager: WindowManager
    private lateinit var audioManager: AudioManager
    internal lateinit var hapticManager: VolumeHapticManager
    internal lateinit var overlayView: View
    internal lateinit var dial: VolumeDialView
    internal lateinit var number: StrokedTextView
    /**
     * Width and height stay 0 until setSize. NOT_FOCUSABLE leaves key focus with the app beneath.
     * WATCH_OUTSIDE_TOUCH delivers the ACTION_OUTSIDE that hides the dial.
     */
    private val layoutParams = WindowManager.LayoutParams(
        0, 0, WindowManager.LayoutParams.TYPE_ACCESSIBILITY_OVERLAY,
        WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE or WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH or
            WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN,
        PixelFormat.TRANSLUCENT
    )
    private val handler = Handler(Looper.getMainLooper())
    private val hideRunnable = Runnable { setOverlayVisible(false) }
    private var autoHide = true
    /**
     * Kept so setSize can recompute y for the new height.
     */
    private var position = 1000
    private var foregroundPackage: String? = null

    public override fun onServiceConnected() {
        super.onServiceConnected()
        prefs = getSharedPreferences("AppPrefs", MODE_PRIVATE)
        windowManager = getSystemService(WINDOW_SERVICE) as WindowManager
        audioManager = getSystemService(AUDIO_SERVICE) as AudioManager
        hapticManager = VolumeHapticManager(this)
        overlayView = LayoutInflater.from(this).inflate(R.layout.custom_volume_overlay, null)
        dial = overlayView.findViewById(R.id.volumeDial)
        number = overlayView.findViewById(R.id.volumeNumber)
        dial.setOnVolumeChangeListener(object : VolumeDialView.OnVolumeChangeListener {
            override fun onVolumeChanged(volume: Int) {
                val max = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC)
                // The dial works in percent and the stream in steps. For example, 50% of a max of
                // 15 gives round(7.5) = 8.
                audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, Math.round(volume * max / 100f), 0)
                number.text = volume.toString()
                hapticManager.onVolumeChanged(volume)
            }
            override fun onDismiss() = setOverlayVisible(false)
            override fun onTouchStart() = hapticManager.onWheelTap()
        })
        dial.setInteractionListener(object : VolumeDialView.InteractionListener {
            override fun onInteractionStart() = scheduleHide()
        })
        overlayView.setOnTouchListener { _, event ->
            if (event.action == MotionEvent.ACTION_OUTSIDE) setOverlayVisible(false)
            false
        }
        // Order matters: setSize calls setPosition with the field's default, and the next line
        // then applies the stored position. updateLayout does nothing before addView, and addView
        // picks up the final params.
        MainPresets.configureVolumeDialFromPrefs(this, dial, number)
        dial.setMirrorVideo(prefs.getBoolean("mirror_video", false))
        setNotchOverlap(prefs.getBoolean("landscape_overlap_notch", false))
        setSide(prefs.getBoolean("move_to_right", false))
        setSize(prefs.getInt("overlay_size_progress", 54))
        setPosition(prefs.getInt("overlay_position", 1000))
        // Hidden before it is added, so the first key press takes the slide-in path.
        overlayView.visibility = View.GONE
        windowManager.addView(overlayView, layoutParams)
        instance = this
    }

    override fun onAccessibilityEvent(event: AccessibilityEvent) {
        // Remembers the package of the last window that changed state. It is null when the event
        // has none.
        if (event.eventType == AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED) foregroundPackage = event.packageName?.toString()
    }

    override fun onInterrupt() {}

    public override fun onKeyEvent(event: KeyEvent): Boolean {
        // Other keys go back to the system.
        val step = when (event.keyCode) {
            KeyEvent.KEYCODE_VOLUME_UP -> 1
            KeyEvent.KEYCODE_VOLUME_DOWN -> -1
            else -> return false
        }
        // In an excluded app the key is left to the system.
        if (prefs.getStringSet("excluded_apps", emptySet())!!.contains(foregroundPackage)) return false
        // Only key-down changes the volume, and held keys repeat as further key-downs. Key-up is
        // still consumed so the system doesn't act on it too.
        if (event.action == KeyEvent.ACTION_DOWN) {
            val max = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC)
            // Flags 0 means the system volume panel is not shown. The result is clamped to 0..max.
            audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, (audioManager.getStreamVolume(AudioManager.STREAM_MUSIC) + step).coerceIn(0, max), 0)
            hapticManager.onVolumeKeyPress()
            setOverlayVisible(true)
        }
        return true
    }

    override fun onDestroy() {
        instance = null
        handler.removeCallbacks(hideRunnable)
        // Guards the case where the service is destroyed before it ever connected.
        if (::overlayView.isInitialized) windowManager.removeView(overlayView)
        super.onDestroy()
    }

    fun setOverlayVisible(visible: Boolean) {
        if (visible) {
            val max = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC)
            // For example, a volume of 8 out of 15 gives round(53.3) = 53.
            val percent = Math.round(audioManager.getStreamVolume(AudioManager.STREAM_MUSIC) * 100f / max)
            dial.volume = percent
            number.text = percent.toString()
            // Slide-in and the GIF restart happen only on the change from hidden to shown. Further
            // presses just update the value and the timer.
            if (overlayView.visibility != View.VISIBLE) {
                overlayView.visibility = View.VISIBLE
                dial.showWithSlideInFromLeft()
                dial.restartBackgroundGif()
            }
            scheduleHide()
        } else {
            handler.removeCallbacks(hideRunnable)
            overlayView.visibility = View.GONE
        }
    }

    fun setAutoHide(enabled: Boolean) {
        autoHide = enabled
        scheduleHide()
    }

    private fun scheduleHide() {
        handler.removeCallbacks(hideRunnable)
        // Any pending hide is cancelled first. A new one is posted only while auto-hide is on and
        // the overlay is showing, after "overlay_duration" ms (3000 by default). Turning auto-hide
        // off therefore keeps the overlay up.
        if (autoHide && overlayView.visibility == View.VISIBLE) handler.postDelayed(hideRunnable, prefs.getLong("overlay_duration", 3000L))
    }

    fun reloadNumberColor() {
        val color = prefs.getInt("volume_number_color", VolumeDialView.DEFAULT_VOLUME_NUMBER_COLOR)
        number.setTextColor(color)
        number.strokeColor = color
    }

    /**
     * Progress 0..100 gives 20..80 sp. For example, 27 gives 36.2 sp.
     */
    fun setNumberSize(progress: Int) = number.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20f + (progress / 100f) * 60f)

    fun setNumberFont(fontName: String) {
        // Loaded once because both dot fonts use it. Unknown names fall back to ntype.
        val dot = ResourcesCompat.getFont(this, R.font.ndot)
        number.typeface = when (fontName) {
            "ntypebold" -> ResourcesCompat.getFont(this, R.font.ntypebold)
            "ndot" -> dot
            "ndotbold" -> Typeface.create(dot, Typeface.BOLD)
            else -> ResourcesCompat.getFont(this, R.font.ntype)
        }
    }

    /** A width of 0 turns the stroke off. */
    fun setNumberStroke(widthDp: Float) {
        number.isStrokeEnabled = widthDp > 0f
        // The width is stored even when the stroke is off.
        number.strokeWidthValue = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, widthDp, resources.displayMetrics)
    }

    fun setSide(right: Boolean) {
        dial.isRightSide = right
        val numberParams = number.layoutParams as FrameLayout.LayoutParams
        numberParams.gravity = (if (right) Gravity.END else Gravity.START) or Gravity.CENTER_VERTICAL
        number.layoutParams = numberParams
        number.gravity = if (right) Gravity.END else Gravity.START
        // Horizontal gravity follows the side, and TOP makes layoutParams.y count from the top of
        // the screen.
        layoutParams.gravity = (if (right) Gravity.END else Gravity.START) or Gravity.TOP
        updateLayout()
    }

    /** Size progress 0..100 maps to 180..385 dp plus 50 px, as in the preset preview. */
    fun setSize(progress: Int) {
        // For example, progress 54 gives 290.7 dp. At density 2.75 that is 799 px, plus 50, for
        // 849 px.
        val sizePx = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 180 + progress / 100f * 205, resources.displayMetrics).toInt() + 50
        layoutParams.width = sizePx
        layoutParams.height = sizePx
        setPosition(position)
    }

    /** Position 0..2000 runs from the top of the screen to the bottom. */
    fun setPosition(position: Int) {
        this.position = position
        // Integer arithmetic; 1000 centres the overlay. For example, with a 2400 px screen and an
        // 849 px overlay: 1551 × 1000 / 2000 = 775. An overlay taller than the screen gives a
        // negative y.
        layoutParams.y = (resources.displayMetrics.heightPixels - layoutParams.height) * position / 2000
        updateLayout()
    }

    fun setNotchOverlap(overlap: Boolean) {
        layoutParams.layoutInDisplayCutoutMode = if (overlap) WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_ALWAYS
            else WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_DEFAULT
        updateLayout()
    }

    private fun updateLayout() {
        // Before the view is added, only the params change. addView applies them later.
        if (overlayView.isAttachedToWindow) windowManager.updateViewLayout(overlayView, layoutParams)
    }
}
