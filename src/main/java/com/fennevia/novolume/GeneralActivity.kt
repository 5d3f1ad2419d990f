package com.fennevia.novolume

import android.animation.AnimatorSet
import android.animation.ArgbEvaluator
import android.animation.TypeEvaluator
import android.animation.ValueAnimator
import android.app.Dialog
import android.content.SharedPreferences
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.media.AudioManager
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.util.TypedValue
import android.view.Gravity
import android.view.LayoutInflater
import android.view.MenuItem
import android.view.View
import android.view.WindowManager
import android.widget.Button
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.SeekBar
import android.widget.TextView
import android.widget.Toast

import androidx.annotation.DrawableRes
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.core.content.ContextCompat
import androidx.core.content.res.ResourcesCompat
import androidx.core.view.children

import com.google.android.material.switchmaterial.SwitchMaterial
import com.google.android.material.textfield.TextInputEditText

/**
 * Settings screen for the volume overlay. Each change is saved to SharedPreferences "AppPrefs" and
 * also pushed to the running overlay through serviceLink, so the overlay updates without a
 * restart.
 */
class GeneralActivity : AppCompatActivity() {

    // --- UI Views ---
    private lateinit var accessibilitySettingsLayout: View
    private lateinit var appExclusionLayout: View
    private lateinit var overlaySettingsLayout: View
    private lateinit var dialDecorationsLayout: View
    private lateinit var minorNumbersLayout: View
    private lateinit var volumeNumberLayout: View
    private lateinit var mirrorVideoLayout: View
    private lateinit var invertScrollingLayout: View
    private lateinit var resetSizeLayout: View
    private lateinit var resetTextSizeLayout: View
    private lateinit var setDarkModeLayout: View
    private lateinit var setLightModeLayout: View
    private lateinit var enableHapticsLayout: View
    private lateinit var landscapeNotchLayout: View

    private lateinit var dialInternalShadowToggle: SwitchMaterial
    private lateinit var volumeStepsToggle: SwitchMaterial
    private lateinit var moveToRightToggle: SwitchMaterial
    private lateinit var mirrorVideoToggle: SwitchMaterial
    private lateinit var invertScrollingToggle: SwitchMaterial
    private lateinit var hapticsToggle: SwitchMaterial
    private lateinit var landscapeNotchToggle: SwitchMaterial

    // --- Core Components ---
    private lateinit var prefs: SharedPreferences
    internal lateinit var serviceLink: MainServiceLink
    private lateinit var permissions: MainPermissions
    private lateinit var billing: MainBilling
    private lateinit var audioManager: AudioManager

    // --- Handler ---
    private val handler = Handler(Looper.getMainLooper())
    /**
     * This is a single shared runnable, so every handler.removeCallbacks(hideOverlayRunnable)
     * cancels any pending hide that a control scheduled through it.
     */
    private lateinit var hideOverlayRunnable: Runnable
    private var lastSliderUpdateTime = 0L
    /**
     * Minimum gap between live slider updates sent to the service. A drag that fires every few
     * milliseconds sends at most about 20 updates per second.
     */
    private val SLIDER_UPDATE_INTERVAL_MS = 50L

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_general)

        // --- Hide the default title and use the custom title view ---
        val toolbar: Toolbar = findViewById(R.id.toolbar)
        setSupportActionBar(toolbar)
        supportActionBar?.setDisplayShowTitleEnabled(false) // Hide the default

        // --- Custom title and back button ---
        val titleView: TextView = toolbar.findViewById(R.id.toolbarTitle)
        titleView.text = "General"
        // The toolbar's own back view is used, because the default title is hidden and the home
        // item is handled separately in onOptionsItemSelected.
        toolbar.findViewById<View>(R.id.toolbarBackAction).setOnClickListener { onBackPressed() }


        prefs = getSharedPreferences("AppPrefs", MODE_PRIVATE)
        serviceLink = MainServiceLink(this)
        permissions = MainPermissions(this)
        audioManager = getSystemService(AUDIO_SERVICE) as AudioManager
        billing = MainBilling(this)
        billing.initialize()

        // Runs after a preview timeout to hide the overlay that a settings change made visible.
        hideOverlayRunnable = Runnable {
            serviceLink.sendOverlayVisibilityUpdate(false)
        }

        permissions.initialize()

        initializeViews()
        // Settings are loaded before setupListeners attaches the checked-change listeners. Setting
        // isChecked here therefore does not re-save prefs or send updates to the service.
        loadSettings()
        setupListeners()
        // Runs last because loadSettings may hide the invert-scrolling row, and styling only
        // counts rows that are VISIBLE.
        applyRowStyling()
    }

    /**
     * Gives each section its rounded top, middle and bottom row backgrounds and its separators. It
     * is called again whenever row visibility can change (onResume and the move-to-right toggle).
     */
    private fun applyRowStyling() {
        val sectionContainers = listOf(
            findViewById<LinearLayout>(R.id.permissions_block),
            findViewById<LinearLayout>(R.id.overlay_block),
            findViewById<LinearLayout>(R.id.appearance_block),
            findViewById<LinearLayout>(R.id.premade_designs_block),
            findViewById<LinearLayout>(R.id.reset_block)
        )

        sectionContainers.forEach { container ->
            styleSection(container)
        }
    }

    /**
     * Only direct LinearLayout children that have an id and are VISIBLE count as rows, so GONE
     * rows get no background and no separator. A container with no visible rows is left unstyled,
     * apart from losing its background and padding.
     */
    private fun styleSection(container: LinearLayout) {
        // Clear any existing background and padding from the container
        container.background = null
        container.setPadding(0, 0, 0, 0)

        // Find all visible menu item rows that have an id
        val visibleRows = container.children.filter {
            // Separators are plain Views with no id, so they never count as rows.
            it is LinearLayout && it.id != 0 && it.visibility == View.VISIBLE
        }.toList()

        if (visibleRows.isNotEmpty()) {
            // Apply top, middle, bottom, or single background
            if (visibleRows.size == 1) {
                visibleRows.first().setBackgroundResource(R.drawable.list_item_single)
            } else if (visibleRows.size > 1) {
                visibleRows.first().setBackgroundResource(R.drawable.list_item_top)
                visibleRows.last().setBackgroundResource(R.drawable.list_item_bottom)
                // Gives the rows between the first and last the middle background. With exactly
                // two rows this range is empty.
                visibleRows.subList(1, visibleRows.size - 1).forEach {
                    it.setBackgroundResource(R.drawable.list_item_middle)
                }
            }

            // Re-add separators between the visible rows
            val existingSeparators = container.children.filter { it.tag == "separator" }.toList()
            existingSeparators.forEach { container.removeView(it) }

            // Adds n-1 separators for n rows: one after every row except the last.
            for (i in 0 until visibleRows.size - 1) {
                val separator = View(this)
                val params = LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    (2 * resources.displayMetrics.density).toInt() // 2dp height
                )
                // Indent the separator to align with the text
                val indentPx = (24 * resources.displayMetrics.density).toInt()
                params.marginStart = indentPx
                params.marginEnd = indentPx
                separator.layoutParams = params
                separator.setBackgroundColor(Color.BLACK)
                separator.tag = "separator"

                // The index is looked up again on every pass because each inserted separator
                // shifts the positions of later children.
                val index = container.indexOfChild(visibleRows[i])
                if (index != -1) {
                    container.addView(separator, index + 1)
                }
            }
        }
    }

    private fun initializeViews() {
        // --- General Rows ---
        accessibilitySettingsLayout = findViewById(R.id.accessibilitySettingsLayout)
        appExclusionLayout = findViewById(R.id.appExclusionLayout)
        overlaySettingsLayout = findViewById(R.id.overlaySettingsLayout)
        val dialInternalShadowLayout: View = findViewById(R.id.dialInternalShadowLayout)
        volumeNumberLayout = findViewById(R.id.volumeNumberLayout)
        minorNumbersLayout = findViewById(R.id.minorNumbersLayout)
        dialDecorationsLayout = findViewById(R.id.dialDecorationsLayout)
        val volumeStepsLayout: View = findViewById(R.id.volumeStepsLayout)
        mirrorVideoLayout = findViewById(R.id.mirrorVideoLayout)
        val moveToRightLayout: View = findViewById(R.id.moveToRightLayout)
        invertScrollingLayout = findViewById(R.id.invertScrollingLayout)
        resetSizeLayout = findViewById(R.id.resetSizeLayout)
        resetTextSizeLayout = findViewById(R.id.resetTextSizeLayout)
        setDarkModeLayout = findViewById(R.id.setDarkModeLayout)
        setLightModeLayout = findViewById(R.id.setLightModeLayout)
        enableHapticsLayout = findViewById(R.id.enableHapticsLayout)
        landscapeNotchLayout = findViewById(R.id.landscapeNotchLayout)


        // --- Toggles ---
        dialInternalShadowToggle = dialInternalShadowLayout.findViewById(R.id.menu_item_switch)
        volumeStepsToggle = volumeStepsLayout.findViewById(R.id.menu_item_switch)
        moveToRightToggle = moveToRightLayout.findViewById(R.id.menu_item_switch)
        mirrorVideoToggle = mirrorVideoLayout.findViewById(R.id.menu_item_switch)
        invertScrollingToggle = invertScrollingLayout.findViewById(R.id.menu_item_switch)
        hapticsToggle = enableHapticsLayout.findViewById(R.id.menu_item_switch)
        landscapeNotchToggle = landscapeNotchLayout.findViewById(R.id.menu_item_switch)

        // --- Setup Menu Items ---
        setupMenuItem(accessibilitySettingsLayout, "Open Accessibility Settings", showArrow = true)
        setupMenuItem(appExclusionLayout, "Select Apps to Exclude", showArrow = true)
        setupMenuItem(overlaySettingsLayout, "Overlay Settings", showArrow = true, iconResId = R.drawable.wheel_vertical_position)
        setupMenuItem(dialInternalShadowLayout, "Enable Dial Internal Shadow", showSwitch = true, iconResId = R.drawable.wheel_int_shadow)
        setupMenuItem(dialDecorationsLayout, "Dial Decorations", showArrow = true, iconResId = R.drawable.wheel_decoration)
        setupMenuItem(volumeNumberLayout, "Volume Number Settings", showArrow = true, iconResId = R.drawable.wheel_volume_number)
        setupMenuItem(minorNumbersLayout, "Minor Numbers Settings", showArrow = true, iconResId = R.drawable.wheel_minor_numbers)
        setupMenuItem(volumeStepsLayout, "Use Volume Steps", showSwitch = true, iconResId = R.drawable.wheel_steps)
        setupMenuItem(mirrorVideoLayout, "Mirror video background", subtitle = "Only used if you have a custom video as the dial background", showSwitch = true)
        setupMenuItem(moveToRightLayout, "Move to the right", showSwitch = true, iconResId = R.drawable.wheel_right)
        setupMenuItem(invertScrollingLayout, "Invert scrolling", showSwitch = true)
        setupMenuItem(resetSizeLayout, "Reset Overlay Size", showArrow = true)
        setupMenuItem(resetTextSizeLayout, "Reset Number Sizes", showArrow = true)
        setupMenuItem(setDarkModeLayout, "Set to dark mode", showArrow = true)
        setupMenuItem(setLightModeLayout, "Set to light mode", showArrow = true)
        setupMenuItem(enableHapticsLayout, "Enable Haptics", showSwitch = true)
        setupMenuItem(landscapeNotchLayout, "Overlap Notch Area", subtitle = "Allow wheel to draw over the camera cutout in landscape", showSwitch = true)
    }

    /**
     * Configures a shared row layout. A null subtitle or icon hides that view. The arrow, switch
     * and slider are each shown only when their flag is true, so a row with no flags shows title
     * only.
     */
    private fun setupMenuItem(view: View, title: String, subtitle: String? = null, showArrow: Boolean = false, showSwitch: Boolean = false, showSlider: Boolean = false, @DrawableRes iconResId: Int? = null) {
        val titleView = view.findViewById<TextView>(R.id.menu_item_title)
        val subtitleView = view.findViewById<TextView>(R.id.menu_item_subtitle)
        val arrowView = view.findViewById<View>(R.id.menu_item_arrow)
        val switchView = view.findViewById<View>(R.id.menu_item_switch)
        val sliderView = view.findViewById<View>(R.id.menu_item_slider)
        val iconView = view.findViewById<ImageView>(R.id.menu_item_icon)

        titleView.text = title

        // Subtitle and icon are hidden when not provided
        if (subtitle != null) {
            subtitleView.text = subtitle
            subtitleView.visibility = View.VISIBLE
        } else {
            subtitleView.visibility = View.GONE
        }

        if (iconResId != null) {
            iconView.setImageResource(iconResId)
            iconView.visibility = View.VISIBLE
        } else {
            iconView.visibility = View.GONE
        }

        arrowView.visibility = if (showArrow) View.VISIBLE else View.GONE
        switchView.visibility = if (showSwitch) View.VISIBLE else View.GONE
        sliderView.visibility = if (showSlider) View.VISIBLE else View.GONE
    }

    private fun loadSettings() {
        dialInternalShadowToggle.isChecked = prefs.getBoolean("dial_internal_shadow_enabled", false)
        volumeStepsToggle.isChecked = prefs.getBoolean("volume_steps_enabled", false)
        val moveToRight = prefs.getBoolean("move_to_right", false)
        moveToRightToggle.isChecked = moveToRight
        mirrorVideoToggle.isChecked = prefs.getBoolean("mirror_video", false)
        // The invert-scrolling row only exists while the overlay is on the right side. Its switch
        // is still loaded so the saved value survives while the row is hidden.
        invertScrollingLayout.visibility = if (moveToRight) View.VISIBLE else View.GONE
        invertScrollingToggle.isChecked = prefs.getBoolean("invert_scrolling", false)
        hapticsToggle.isChecked = prefs.getBoolean("haptics_enabled", false)
        landscapeNotchToggle.isChecked = prefs.getBoolean("landscape_overlap_notch", false)
    }

    private fun setupListeners() {
        accessibilitySettingsLayout.setOnClickListener {
            permissions.openAccessibilitySettings()
        }

        appExclusionLayout.setOnClickListener {
            // App exclusion needs the accessibility service. Without it the user only gets a
            // toast.
            if (permissions.isAccessibilityServiceEnabled()) {
                permissions.showAppExclusionInfoDialog()
            } else {
                Toast.makeText(this, "Please enable accessibility permissions first", Toast.LENGTH_SHORT).show()
            }
        }

        overlaySettingsLayout.setOnClickListener {
            showOverlaySettingsDialog()
        }

        resetSizeLayout.setOnClickListener {
            // 54 is the default size progress, the same default used when reading
            // "overlay_size_progress" elsewhere in this class.
            prefs.edit().putInt("overlay_size_progress", 54).apply()
            serviceLink.sendOverlaySizeUpdate(54)
            Toast.makeText(this, "Overlay size reset to default.", Toast.LENGTH_SHORT).show()
        }

        resetTextSizeLayout.setOnClickListener {
            // Resets the same defaults that the font dialog reads: volume number 27, wheel numbers
            // 50, stroke width 1.0 and stroke disabled.
            prefs.edit()
                .putInt("volume_number_size_progress", 27)
                .putInt("wheel_numbers_size_progress", 50)
                .putFloat("volume_number_stroke_width", VolumeDialView.DEFAULT_VOLUME_NUMBER_STROKE_WIDTH)
                .putBoolean("volume_number_stroke_enabled", false)
                .apply()
            serviceLink.sendVolumeNumberSizeUpdate(27)
            serviceLink.sendWheelNumbersSizeUpdate(50)
            serviceLink.sendVolumeNumberStrokeUpdate(0f)
            Toast.makeText(this, "Text sizes reset to default.", Toast.LENGTH_SHORT).show()
        }

        // Opens the font picker dialog for the volume number.
        volumeNumberLayout.setOnClickListener {
            showFontPickerDialog(true)
        }

        // Opens the font picker dialog for the minor (wheel) numbers.
        minorNumbersLayout.setOnClickListener {
            showFontPickerDialog(false)
        }

        dialDecorationsLayout.setOnClickListener {
            showShadowPickerDialog()
        }

        setDarkModeLayout.setOnClickListener {
            setDarkModeColors()
            val menuItemTitle = setDarkModeLayout.findViewById<TextView>(R.id.menu_item_title)
            // The row's own title comes back after 1.5 seconds, also after a second tap within
            // that window.
            val originalText = "Set to dark mode"
            menuItemTitle.text = "Dark Mode Set!"
            handler.postDelayed({ menuItemTitle.text = originalText }, 1500)
        }

        setLightModeLayout.setOnClickListener {
            setLightModeColors()
            val menuItemTitle = setLightModeLayout.findViewById<TextView>(R.id.menu_item_title)
            val originalText = "Set to light mode"
            menuItemTitle.text = "Light Mode Set!"
            handler.postDelayed({ menuItemTitle.text = originalText }, 1500)
        }

        enableHapticsLayout.setOnClickListener {
            // Tapping the row flips the switch. That fires the switch's checked-change listener,
            // which saves the value and notifies the service.
            if (hapticsToggle.isEnabled) {
                hapticsToggle.toggle()
            }
        }

        landscapeNotchLayout.setOnClickListener {
            if (landscapeNotchToggle.isEnabled) {
                landscapeNotchToggle.toggle()
            }
        }

        setupToggleListeners()
    }

    private fun setupToggleListeners() {
        dialInternalShadowToggle.setOnCheckedChangeListener { _, isChecked ->
            prefs.edit().putBoolean("dial_internal_shadow_enabled", isChecked).apply()
            serviceLink.sendOverlayVisibilityUpdate(true)
            serviceLink.sendInternalShadowStateUpdate(isChecked)
            // Any pending hide is cancelled before a new one is posted, so each change restarts
            // the full overlay_duration timer (3000 ms by default).
            handler.removeCallbacks(hideOverlayRunnable)
            handler.postDelayed(hideOverlayRunnable, prefs.getLong("overlay_duration", 3000))
        }
        volumeStepsToggle.setOnCheckedChangeListener { _, isChecked ->
            prefs.edit().putBoolean("volume_steps_enabled", isChecked).apply()
            serviceLink.sendOverlayVisibilityUpdate(true)
            serviceLink.sendVolumeStepsModeUpdate(isChecked)
            handler.removeCallbacks(hideOverlayRunnable)
            handler.postDelayed(hideOverlayRunnable, prefs.getLong("overlay_duration", 3000))
        }
        moveToRightToggle.setOnCheckedChangeListener { _, isChecked ->
            prefs.edit().putBoolean("move_to_right", isChecked).apply()
            invertScrollingLayout.visibility = if(isChecked) View.VISIBLE else View.GONE
            // The invert-scrolling row has just appeared or disappeared, so backgrounds and
            // separators must be recomputed.
            applyRowStyling() // Re-apply styling when visibility changes
            serviceLink.sendOverlaySideUpdate(isChecked)
        }
        mirrorVideoToggle.setOnCheckedChangeListener { _, isChecked ->
            prefs.edit().putBoolean("mirror_video", isChecked).apply()
            serviceLink.sendMirrorVideoUpdate(isChecked)
        }
        invertScrollingToggle.setOnCheckedChangeListener { _, isChecked ->
            prefs.edit().putBoolean("invert_scrolling", isChecked).apply()
            serviceLink.sendInvertScrollingUpdate(isChecked)
        }
        hapticsToggle.setOnCheckedChangeListener { _, isChecked ->
            prefs.edit().putBoolean("haptics_enabled", isChecked).apply()
            serviceLink.sendHapticSettingsUpdate()
        }
        landscapeNotchToggle.setOnCheckedChangeListener { _, isChecked ->
            prefs.edit().putBoolean("landscape_overlap_notch", isChecked).apply()
            serviceLink.sendLandscapeOverlapUpdate(isChecked)
        }
    }

    /**
     * Writes every dial color pref from the VolumeDialView defaults and then asks the service to
     * reload colors. Colors are not sent individually.
     */
    private fun setDarkModeColors() {
        prefs.edit().apply {
            putInt("dial_background_color", VolumeDialView.DEFAULT_DIAL_BACKGROUND_COLOR)
            putInt("dial_shadow_color", VolumeDialView.DEFAULT_DIAL_SHADOW_COLOR)
            putInt("progress_bar_color", VolumeDialView.DEFAULT_PROGRESS_BAR_COLOR)
            putInt("marker_color", VolumeDialView.DEFAULT_MARKER_COLOR)
            putInt("minor_marker_color", VolumeDialView.DEFAULT_MINOR_MARKER_COLOR)
            putInt("indicator_color", VolumeDialView.DEFAULT_INDICATOR_COLOR)
            putInt("numbers_color", VolumeDialView.DEFAULT_NUMBERS_COLOR)
            putInt("background_arc_color", VolumeDialView.DEFAULT_BACKGROUND_ARC_COLOR)
            putInt("volume_number_color", VolumeDialView.DEFAULT_VOLUME_NUMBER_COLOR)
            putInt("dial_outline_color", VolumeDialView.DEFAULT_DIAL_OUTLINE_COLOR)
            putInt("dial_internal_shadow_color", VolumeDialView.DEFAULT_DIAL_INTERNAL_SHADOW_COLOR)
            putBoolean("sync_shadow_color", false)
            putBoolean("sync_shadow_with_background", true)
        }.apply()
        serviceLink.sendColorSettingsUpdate()
    }

    private fun setLightModeColors() {
        prefs.edit().apply {
            putInt("dial_background_color", Color.parseColor("#F5F5F5"))
            putInt("progress_bar_color", Color.parseColor("#FFFFFF"))
            putInt("indicator_color", Color.parseColor("#1C1C1E"))
            putInt("volume_number_color", Color.parseColor("#000000"))
            putInt("marker_color", Color.parseColor("#FF0000"))
            putInt("minor_marker_color", Color.parseColor("#8A8A8E"))
            putInt("numbers_color", Color.parseColor("#000000"))
            putInt("background_arc_color", Color.parseColor("#7D7D7D"))
            // Black at alpha 50 out of 255, about 20% opacity.
            putInt("dial_shadow_color", Color.argb(50, 0, 0, 0))
            putInt("dial_internal_shadow_color", Color.argb(50, 0, 0, 0))
            putInt("dial_outline_color", Color.parseColor("#1C1C1E"))
            putBoolean("sync_shadow_color", false)
            putBoolean("sync_shadow_with_background", true)
        }.apply()
        serviceLink.sendColorSettingsUpdate()
    }

    /**
     * Sliders preview live on the overlay. Only Apply saves to prefs, and any other dismissal
     * sends the starting position and size back.
     */
    private fun showOverlaySettingsDialog() {
        val view = LayoutInflater.from(this).inflate(R.layout.dialog_overlay_settings, null)
        val dialog = Dialog(this)
        dialog.setContentView(view)
        dialog.window?.setBackgroundDrawableResource(android.R.color.transparent)
        dialog.window?.addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND)
        dialog.window?.setDimAmount(0.85f)

        val positionSeekBar = view.findViewById<SeekBar>(R.id.overlayPositionSlider)
        val sizeSeekBar = view.findViewById<SeekBar>(R.id.overlaySizeSlider)
        val sensitivitySeekBar = view.findViewById<SeekBar>(R.id.sensitivitySlider)
        val durationInput = view.findViewById<TextInputEditText>(R.id.overlayDurationInput)
        val cancelButton = view.findViewById<Button>(R.id.cancelButton)
        val applyButton = view.findViewById<Button>(R.id.applyButton)

        val initialPosition = prefs.getInt("overlay_position", 1000)
        val initialSize = prefs.getInt("overlay_size_progress", 54)
        val initialSensitivityProgress = prefs.getInt("volume_sensitivity_progress", 45)
        // Read here but never used in this dialog. Only the progress value sets the slider.
        val initialSensitivity = prefs.getFloat("volume_sensitivity", 0.5f)
        val initialDuration = prefs.getLong("overlay_duration", 3000L)

        // Position runs from 0 to 2000, and 1000 is the default.
        positionSeekBar.max = 2000
        positionSeekBar.progress = initialPosition
        sizeSeekBar.progress = initialSize
        sensitivitySeekBar.max = 90
        sensitivitySeekBar.progress = initialSensitivityProgress
        // Duration is stored in milliseconds but edited in whole seconds. 3500 ms shows as "3".
        durationInput.setText((initialDuration / 1000).toString())

        val seekBarListener = object : SeekBar.OnSeekBarChangeListener {
            override fun onProgressChanged(seekBar: SeekBar, progress: Int, fromUser: Boolean) {
                if (fromUser) {
                    val now = System.currentTimeMillis()
                    // Drops updates that arrive within 50 ms of the last one sent.
                    // onStopTrackingTouch then sends the final value so the overlay ends at the
                    // true slider position.
                    if (now - lastSliderUpdateTime < SLIDER_UPDATE_INTERVAL_MS) return
                    lastSliderUpdateTime = now
                    when (seekBar.id) {
                        R.id.overlayPositionSlider -> serviceLink.sendOverlayPositionUpdate(progress)
                        R.id.overlaySizeSlider -> serviceLink.sendOverlaySizeUpdate(progress)
                        // Sensitivity has no live preview. It only takes effect when saved by
                        // Apply.
                        R.id.sensitivitySlider -> { }
                    }
                }
            }
            // Cancels any pending hide and turns off auto-hide so the overlay stays visible while
            // the user drags.
            override fun onStartTrackingTouch(seekBar: SeekBar) {
                handler.removeCallbacks(hideOverlayRunnable)
                serviceLink.sendAutoHideUpdate(false)
                serviceLink.sendOverlayVisibilityUpdate(true)
            }
            override fun onStopTrackingTouch(seekBar: SeekBar) {
                when (seekBar.id) {
                    // Sent without the 50 ms throttle, so the last dragged value always reaches
                    // the service.
                    R.id.overlayPositionSlider -> serviceLink.sendOverlayPositionUpdate(seekBar.progress)
                    R.id.overlaySizeSlider -> serviceLink.sendOverlaySizeUpdate(seekBar.progress)
                }
            }
        }
        positionSeekBar.setOnSeekBarChangeListener(seekBarListener)
        sizeSeekBar.setOnSeekBarChangeListener(seekBarListener)
        sensitivitySeekBar.setOnSeekBarChangeListener(seekBarListener)

        // Lets the dismiss listener tell Apply apart from Cancel, back or an outside tap. Every
        // one of these paths ends in dismiss.
        var applied = false
        cancelButton.setOnClickListener { dialog.dismiss() }
        applyButton.setOnClickListener {
            applied = true
            val newPosition = positionSeekBar.progress
            val newSize = sizeSeekBar.progress
            val newSensitivityProgress = sensitivitySeekBar.progress
            // Maps progress to sensitivity: 0 gives 0.05, 45 gives 0.4775, 90 (the slider max)
            // gives 0.905.
            val newSensitivity = 0.05f + (0.95f * (newSensitivityProgress / 100.0f))
            // Input is in seconds. Blank or non-numeric input falls back to 3, giving 3000 ms, and
            // "5" gives 5000 ms.
            val newDuration = (durationInput.text.toString().toLongOrNull() ?: 3) * 1000
            prefs.edit().apply {
                putInt("overlay_position", newPosition)
                putInt("overlay_size_progress", newSize)
                putInt("volume_sensitivity_progress", newSensitivityProgress)
                putFloat("volume_sensitivity", newSensitivity)
                putLong("overlay_duration", newDuration)
            }.apply()
            dialog.dismiss()
        }

        // If Apply was not pressed, the overlay gets its starting position and size back. In every
        // case auto-hide is turned back on, and the overlay is hidden 100 ms later.
        dialog.setOnDismissListener {
            if (!applied) {
                serviceLink.sendOverlayPositionUpdate(initialPosition)
                serviceLink.sendOverlaySizeUpdate(initialSize)
            }
            serviceLink.sendAutoHideUpdate(true)
            handler.postDelayed({ serviceLink.sendOverlayVisibilityUpdate(false) }, 100)
        }

        dialog.show()
        // The size is set after show() so the dialog takes 90% of the screen width. On a
        // 1080px-wide screen that is 972px.
        dialog.window?.setLayout((resources.displayMetrics.widthPixels * 0.9).toInt(), android.view.ViewGroup.LayoutParams.WRAP_CONTENT)
    }


    /**
     * The preview is set up before the slider and toggle listeners are attached, so filling in the
     * saved values does not trigger the listeners. The overlay is only changed when Apply is
     * pressed.
     */
    private fun showShadowPickerDialog() {
        val view = LayoutInflater.from(this).inflate(R.layout.dialog_shadow_picker, null)
        val dialog = Dialog(this)
        dialog.setContentView(view)
        dialog.window?.setBackgroundDrawableResource(android.R.color.transparent)
        dialog.window?.addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND)
        dialog.window?.setDimAmount(0.85f)

        val cancelButton = view.findViewById<Button>(R.id.cancelButton)
        val applyButton = view.findViewById<Button>(R.id.applyButton)
        val previewDial = view.findViewById<VolumeDialView>(R.id.shadowPreviewVolumeDial)
        val previewNumber = view.findViewById<TextView>(R.id.shadowPreviewVolumeNumber)
        val dialShadowSizeSlider = view.findViewById<SeekBar>(R.id.dialShadowSizeSlider)
        val dialInternalShadowWidthSlider = view.findViewById<SeekBar>(R.id.dialInternalShadowWidthSlider)
        val dialOutlineToggle = view.findViewById<SwitchMaterial>(R.id.dialOutlineToggle)
        val dialOutlineThicknessLayout = view.findViewById<LinearLayout>(R.id.dialOutlineThicknessLayout)
        val dialOutlineThicknessSlider = view.findViewById<SeekBar>(R.id.dialOutlineThicknessSlider)

        // Runs before any listener is attached, so setting saved progress and checked values here
        // only changes the preview through the explicit update calls inside.
        initializePreview(this, view, previewDial, previewNumber, dialShadowSizeSlider, dialInternalShadowWidthSlider, dialOutlineToggle, dialOutlineThicknessSlider, dialOutlineThicknessLayout)

        previewDial.setOnVolumeChangeListener(object : VolumeDialView.OnVolumeChangeListener {
            override fun onVolumeChanged(volume: Int) {
                previewNumber.text = volume.toString()
            }
        })
        dialShadowSizeSlider.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
            override fun onProgressChanged(seekBar: SeekBar?, progress: Int, fromUser: Boolean) {
                previewDial.updateShadowRadius(progress)
            }
            override fun onStartTrackingTouch(seekBar: SeekBar?) {}
            override fun onStopTrackingTouch(seekBar: SeekBar?) {}
        })
        dialInternalShadowWidthSlider.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
            override fun onProgressChanged(seekBar: SeekBar?, progress: Int, fromUser: Boolean) {
                previewDial.updateInternalShadowWidth(progress)
            }
            override fun onStartTrackingTouch(seekBar: SeekBar?) {}
            override fun onStopTrackingTouch(seekBar: SeekBar?) {}
        })
        dialOutlineToggle.setOnCheckedChangeListener { _, isChecked ->
            dialOutlineThicknessLayout.visibility = if (isChecked) View.VISIBLE else View.GONE
            previewDial.setOutlineEnabled(isChecked)
        }
        dialOutlineThicknessSlider.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
            override fun onProgressChanged(seekBar: SeekBar?, progress: Int, fromUser: Boolean) {
                previewDial.updateOutlineThickness(progress)
            }
            override fun onStartTrackingTouch(seekBar: SeekBar?) {}
            override fun onStopTrackingTouch(seekBar: SeekBar?) {}
        })

        cancelButton.setOnClickListener { dialog.dismiss() }
        applyButton.setOnClickListener {
            val newShadowRadiusProgress = dialShadowSizeSlider.progress
            val newInternalShadowWidthProgress = dialInternalShadowWidthSlider.progress
            val newOutlineEnabled = dialOutlineToggle.isChecked
            val newOutlineThicknessProgress = dialOutlineThicknessSlider.progress

            prefs.edit()
                .putInt("dial_shadow_radius_progress", newShadowRadiusProgress)
                .putInt("dial_internal_shadow_width_progress", newInternalShadowWidthProgress)
                .putBoolean("dial_outline_enabled", newOutlineEnabled)
                .putInt("dial_outline_thickness_progress", newOutlineThicknessProgress)
                .apply()
            // The overlay is shown so the new shadow and outline can be seen, then hidden after
            // the overlay_duration timeout.
            serviceLink.sendOverlayVisibilityUpdate(true)
            serviceLink.sendDialShadowSizeUpdate(newShadowRadiusProgress)
            serviceLink.sendInternalShadowWidthUpdate(newInternalShadowWidthProgress)
            serviceLink.sendDialOutlineStateUpdate(newOutlineEnabled)
            serviceLink.sendDialOutlineThicknessUpdate(newOutlineThicknessProgress)
            handler.removeCallbacks(hideOverlayRunnable)
            handler.postDelayed(hideOverlayRunnable, prefs.getLong("overlay_duration", 3000))
            dialog.dismiss()
        }

        dialog.show()
        dialog.window?.setLayout((resources.displayMetrics.widthPixels * 0.9).toInt(), android.view.ViewGroup.LayoutParams.WRAP_CONTENT)
    }

    // Handles both the volume number and the wheel numbers, depending on `isForVolumeNumber`.
    private fun showFontPickerDialog(isForVolumeNumber: Boolean) {
        val view = LayoutInflater.from(this).inflate(R.layout.dialog_font_picker, null)
        val dialog = Dialog(this)
        dialog.setContentView(view)
        dialog.window?.setBackgroundDrawableResource(android.R.color.transparent)
        dialog.window?.addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND)
        dialog.window?.setDimAmount(0.85f)

        val titleView = view.findViewById<TextView>(R.id.dialogTitle)
        val fontViews = mapOf(
            "ntype" to view.findViewById<TextView>(R.id.font_ntype), "ndot" to view.findViewById<TextView>(R.id.font_ndot),
            "ntypebold" to view.findViewById<TextView>(R.id.font_ntype_bold), "ndotbold" to view.findViewById<TextView>(R.id.font_ndot_bold)
        )
        val cancelButton = view.findViewById<Button>(R.id.cancelButton)
        val applyButton = view.findViewById<Button>(R.id.applyButton)
        val previewDial = view.findViewById<VolumeDialView>(R.id.fontPreviewVolumeDial)
        val previewNumber = view.findViewById<TextView>(R.id.fontPreviewVolumeNumber)
        val volumeNumberSizeContainer = view.findViewById<LinearLayout>(R.id.volumeNumberSizeContainer)
        val wheelNumbersSizeContainer = view.findViewById<LinearLayout>(R.id.wheelNumbersSizeContainer)
        val volumeNumberSizeSlider = view.findViewById<SeekBar>(R.id.volumeNumberSizeSlider)
        val wheelNumbersSizeSlider = view.findViewById<SeekBar>(R.id.wheelNumbersSizeSlider)
        val strokeToggle = view.findViewById<SwitchMaterial>(R.id.volumeNumberOutlineToggle)
        val strokeThicknessLayout = view.findViewById<LinearLayout>(R.id.volumeNumberOutlineThicknessLayout)
        val strokeThicknessSlider = view.findViewById<SeekBar>(R.id.volumeNumberOutlineThicknessSlider)
        val outlineLayout = view.findViewById<LinearLayout>(R.id.volumeNumberOutlineLayout)

        // Configure UI visibility based on isForVolumeNumber flag
        if (isForVolumeNumber) {
            outlineLayout.visibility = View.VISIBLE
            strokeToggle.visibility = View.VISIBLE
            strokeThicknessLayout.visibility = if (prefs.getBoolean("volume_number_stroke_enabled", false)) View.VISIBLE else View.GONE
        } else {
            outlineLayout.visibility = View.GONE
            strokeToggle.visibility = View.GONE
            strokeThicknessLayout.visibility = View.GONE
        }

        val prefKey = if (isForVolumeNumber) "volume_number_font" else "wheel_numbers_font"
        titleView.text = if (isForVolumeNumber) "Volume Number Settings" else "Minor Numbers Settings"

        if (isForVolumeNumber) {
            volumeNumberSizeContainer.visibility = View.VISIBLE
            wheelNumbersSizeContainer.visibility = View.GONE
        } else {
            volumeNumberSizeContainer.visibility = View.GONE
            wheelNumbersSizeContainer.visibility = View.VISIBLE
        }

        // Runs before the stroke and size listeners are attached. Restoring the saved stroke state
        // here therefore sends nothing to the service.
        initializeFontPreview(this, view, previewDial, previewNumber, volumeNumberSizeSlider, wheelNumbersSizeSlider, strokeToggle, strokeThicknessSlider, strokeThicknessLayout, isForVolumeNumber)

        // Runs on every dismissal and sends the stroke state saved in prefs. After Apply, prefs
        // already hold the new values because SharedPreferences.apply updates memory at once.
        // After Cancel, this undoes the live stroke previews.
        dialog.setOnDismissListener {
            val savedStrokeEnabled = prefs.getBoolean("volume_number_stroke_enabled", false)
            val savedStrokeWidth = prefs.getFloat("volume_number_stroke_width", VolumeDialView.DEFAULT_VOLUME_NUMBER_STROKE_WIDTH)
            serviceLink.sendVolumeNumberStrokeUpdate(if (savedStrokeEnabled) savedStrokeWidth else 0f)
        }

        previewDial.setOnVolumeChangeListener(object : VolumeDialView.OnVolumeChangeListener {
            override fun onVolumeChanged(volume: Int) {
                previewNumber.text = volume.toString()
            }
        })
        volumeNumberSizeSlider.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
            override fun onProgressChanged(seekBar: SeekBar?, progress: Int, fromUser: Boolean) {
                // Size progress maps to 20–80sp. 0 gives 20sp, 27 gives 36.2sp and 100 gives 80sp.
                previewNumber.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20f + (progress / 100f) * 60f)
            }
            override fun onStartTrackingTouch(seekBar: SeekBar?) {}
            override fun onStopTrackingTouch(seekBar: SeekBar?) {}
        })
        wheelNumbersSizeSlider.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
            override fun onProgressChanged(seekBar: SeekBar?, progress: Int, fromUser: Boolean) {
                previewDial.updateWheelNumbersSize(progress)
            }
            override fun onStartTrackingTouch(seekBar: SeekBar?) {}
            override fun onStopTrackingTouch(seekBar: SeekBar?) {}
        })
        strokeToggle.setOnCheckedChangeListener { _, isChecked ->
            strokeThicknessLayout.visibility = if (isChecked) View.VISIBLE else View.GONE
            val progress = strokeThicknessSlider.progress
            // Stroke width is progress / 20. 20 gives 1.0 and 50 gives 2.5. Turning the toggle off
            // sends 0.
            val strokeWidth = if (isChecked) progress / 20.0f else 0f
            serviceLink.sendVolumeNumberStrokeUpdate(strokeWidth)
            applyStrokeToPreview(isForVolumeNumber, this, previewNumber, isChecked, progress)
        }
        strokeThicknessSlider.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
            override fun onProgressChanged(seekBar: SeekBar?, progress: Int, fromUser: Boolean) {
                // Thickness changes only reach the service and the preview while the outline
                // toggle is on.
                if (strokeToggle.isChecked) {
                    serviceLink.sendVolumeNumberStrokeUpdate(progress / 20.0f)
                    applyStrokeToPreview(isForVolumeNumber, this@GeneralActivity, previewNumber, true, progress)
                }
            }
            override fun onStartTrackingTouch(seekBar: SeekBar?) {}
            override fun onStopTrackingTouch(seekBar: SeekBar?) {}
        })

        val red = ContextCompat.getColor(this, R.color.red)
        val dp24 = 24.toPx(this)
        val dp4 = 4.toPx(this)
        val dp100 = 100.toPx(this)

        // Corner radii of each font option while it is not selected
        val fontRadii = mapOf(
            R.id.font_ntype to floatArrayOf(dp24, dp24, dp4, dp4, dp4, dp4, dp4, dp4),
            R.id.font_ndot to floatArrayOf(dp4, dp4, dp24, dp24, dp4, dp4, dp4, dp4),
            R.id.font_ntype_bold to floatArrayOf(dp4, dp4, dp4, dp4, dp4, dp4, dp24, dp24),
            R.id.font_ndot_bold to floatArrayOf(dp4, dp4, dp4, dp4, dp24, dp24, dp4, dp4)
        )

        fun animateFont(fontView: TextView, fromDefault: Boolean) {
            // mutate() gives this view its own drawable state, so changing its radius and color
            // does not change other views that share the same background resource.
            val bg = fontView.background.mutate() as GradientDrawable
            val defaultRadii = fontRadii[fontView.id]!!
            // With 100dp on every corner the option becomes a pill shape when selected.
            val selectedRadii = FloatArray(8) { dp100 }
            val startRadii = if (fromDefault) defaultRadii else selectedRadii
            val endRadii = if (fromDefault) selectedRadii else defaultRadii
            val radiusAnim = ValueAnimator.ofObject(RadiiEvaluator(), startRadii, endRadii)
            radiusAnim.addUpdateListener { anim -> bg.cornerRadii = anim.animatedValue as FloatArray }
            val colorAnim = ValueAnimator.ofObject(ArgbEvaluator(), if (fromDefault) Color.parseColor("#333333") else red, if (fromDefault) red else Color.parseColor("#333333"))
            colorAnim.addUpdateListener { anim -> bg.setColor(anim.animatedValue as Int) }
            val scaleAnim = ValueAnimator.ofFloat(1f, 0.9f, 1f).apply {
                addUpdateListener { anim -> fontView.scaleX = anim.animatedValue as Float }
            }
            val animatorSet = AnimatorSet()
            // The scale pulse (1 to 0.9 to 1) plays only when an option is selected, not when it
            // is deselected.
            if (fromDefault) {
                animatorSet.playTogether(radiusAnim, colorAnim, scaleAnim)
            } else {
                animatorSet.playTogether(radiusAnim, colorAnim)
            }
            animatorSet.duration = 250
            animatorSet.start()
        }

        var selectedFontView: TextView? = null
        var fontUpdatePendingRunnable: Runnable? = null

        // The previous option animates back while the new one animates in. The preview font change
        // is delayed 150 ms, and rapid taps cancel the earlier pending change, so only the last
        // choice is loaded.
        fun setSelectedFont(newSelection: TextView?) {
            selectedFontView?.let { animateFont(it, false) }
            selectedFontView = newSelection
            selectedFontView?.let { animateFont(it, true) }
            fontUpdatePendingRunnable?.let { handler.removeCallbacks(it) }
            val newFontRunnable = Runnable {
                // The selection is read when the runnable runs, not when it was posted.
                val fontName = when (selectedFontView?.id) {
                    R.id.font_ntype -> "ntype"; R.id.font_ndot -> "ndot"
                    R.id.font_ntype_bold -> "ntypebold"; R.id.font_ndot_bold -> "ndotbold"
                    else -> "ntype"
                }
                updatePreviewFont(previewNumber, previewDial, fontName, isForVolumeNumber)
            }
            fontUpdatePendingRunnable = newFontRunnable
            handler.postDelayed(newFontRunnable, 150)
        }

        // The saved font starts out selected without animation
        val initialFontName = prefs.getString(prefKey, "ntype")
        val initialFontView = when (initialFontName) {
            "ntype" -> fontViews["ntype"]; "ndot" -> fontViews["ndot"]; "ntypebold" -> fontViews["ntypebold"]; "ndotbold" -> fontViews["ndotbold"]
            else -> null
        }
        if (initialFontView != null) {
            selectedFontView = initialFontView
            val bg = initialFontView.background.mutate() as GradientDrawable
            bg.cornerRadii = FloatArray(8) { dp100 }
            bg.setColor(red)
        }
        // Tapping the option that is already selected does nothing.
        fontViews.values.forEach { fontView -> fontView.setOnClickListener { if (fontView != selectedFontView) setSelectedFont(fontView) } }

        cancelButton.setOnClickListener { dialog.dismiss() }
        applyButton.setOnClickListener {
            val finalSelectedFont = when (selectedFontView?.id) {
                R.id.font_ntype -> "ntype"; R.id.font_ndot -> "ndot"
                R.id.font_ntype_bold -> "ntypebold"; R.id.font_ndot_bold -> "ndotbold"
                else -> prefs.getString(prefKey, "ntype")
            }!!

            val newVolumeNumberSizeProgress = volumeNumberSizeSlider.progress
            val newWheelNumbersSizeProgress = wheelNumbersSizeSlider.progress
            val newStrokeEnabled = strokeToggle.isChecked
            val newStrokeWidth = strokeThicknessSlider.progress / 20.0f

            prefs.edit()
                .putString(prefKey, finalSelectedFont)
                .putInt("volume_number_size_progress", newVolumeNumberSizeProgress)
                .putInt("wheel_numbers_size_progress", newWheelNumbersSizeProgress)
                .putBoolean("volume_number_stroke_enabled", newStrokeEnabled)
                .putFloat("volume_number_stroke_width", newStrokeWidth)
                .apply()

            serviceLink.sendOverlayVisibilityUpdate(true)
            if (isForVolumeNumber) {
                serviceLink.sendVolumeNumberFontUpdate(finalSelectedFont)
            } else {
                serviceLink.sendWheelNumbersFontUpdate(finalSelectedFont)
            }
            serviceLink.sendVolumeNumberSizeUpdate(newVolumeNumberSizeProgress)
            serviceLink.sendWheelNumbersSizeUpdate(newWheelNumbersSizeProgress)
            serviceLink.sendVolumeNumberStrokeUpdate(if (newStrokeEnabled) newStrokeWidth else 0f)

            // The overlay is kept visible for the normal overlay_duration after Apply so the new
            // font and sizes can be seen.
            handler.removeCallbacks(hideOverlayRunnable)
            handler.postDelayed(hideOverlayRunnable, prefs.getLong("overlay_duration", 3000))
            dialog.dismiss()
        }

        dialog.show()
        dialog.window?.setLayout((resources.displayMetrics.widthPixels * 0.9).toInt(), android.view.ViewGroup.LayoutParams.WRAP_CONTENT)
    }

    /**
     * The volume number is a TextView on top of the dial, while the wheel numbers are drawn by the
     * dial itself. The isForVolumeNumber flag chooses which one changes.
     */
    private fun updatePreviewFont(previewNumber: TextView, previewDial: VolumeDialView, fontName: String, isForVolumeNumber: Boolean) {
        // The volume number is a text view; the wheel numbers are drawn by the dial itself
        if (isForVolumeNumber) {
            val ntype = ResourcesCompat.getFont(this, R.font.ntype)
            val ntypeBold = ResourcesCompat.getFont(this, R.font.ntypebold)
            val ndot = ResourcesCompat.getFont(this, R.font.ndot)
            when (fontName) {
                "ntypebold" -> previewNumber.typeface = ntypeBold
                "ndot" -> previewNumber.setTypeface(ndot, Typeface.NORMAL)
                "ndotbold" -> previewNumber.setTypeface(ndot, Typeface.BOLD)
                else -> previewNumber.setTypeface(ntype, Typeface.NORMAL)
            }
            // Both dot fonts are shifted up 5dp in the preview; other fonts have no offset.
            val isDot = fontName.startsWith("ndot")
            val dotFontOffsetPx = TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP,
                -5f,
                resources.displayMetrics
            )
            previewNumber.translationY = if (isDot) dotFontOffsetPx else 0f
        } else {
            previewDial.updateWheelNumbersFont(fontName)
        }
    }

    /**
     * Handles the standard home/up item by closing this screen.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == android.R.id.home) {
            finish()
            return true
        }
        return super.onOptionsItemSelected(item)
    }

    override fun onResume() {
        super.onResume()
        // Rows are restyled on every return to this screen.
        applyRowStyling()
    }

    companion object {
        private fun initializePreview(activity: GeneralActivity, view: View, previewDial: VolumeDialView, previewNumber: TextView, dialShadowSizeSlider: SeekBar, dialInternalShadowWidthSlider: SeekBar, dialOutlineToggle: SwitchMaterial, dialOutlineThicknessSlider: SeekBar, dialOutlineThicknessLayout: LinearLayout) {
            val prefs = activity.prefs
            val sizeMultiplier = prefs.getInt("overlay_size_progress", 54) / 100f
            // Preview height is 180dp plus 205dp times size/100. The default 54 gives 180 + 110.7
            // = 290.7dp.
            val targetHeight = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 180f + (205f * sizeMultiplier), activity.resources.displayMetrics).toInt()
            // The parent of previewContainer is resized, not the container itself.
            val arcFrame = view.findViewById<View>(R.id.previewContainer).parent as View
            val layoutParams = arcFrame.layoutParams
            layoutParams.height = targetHeight
            arcFrame.layoutParams = layoutParams

            val audioManager = activity.audioManager
            val currentStreamVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC)
            val maxStreamVolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC)
            // Music volume as a percentage with integer division. 7 of 15 gives 46. A max of 0
            // gives 0 to avoid dividing by zero.
            val progress = if (maxStreamVolume > 0) (currentStreamVolume * 100 / maxStreamVolume) else 0

            previewDial.reloadColorsFromPrefs()
            previewDial.volume = progress
            previewNumber.text = progress.toString()
            val isMoveToRight = prefs.getBoolean("move_to_right", false)
            previewDial.isRightSide = isMoveToRight

            val numberLayoutParams = previewNumber.layoutParams as FrameLayout.LayoutParams
            if (isMoveToRight) {
                numberLayoutParams.gravity = Gravity.END or Gravity.CENTER_VERTICAL
                previewNumber.gravity = Gravity.END
            } else {
                numberLayoutParams.gravity = Gravity.START or Gravity.CENTER_VERTICAL
                previewNumber.gravity = Gravity.START
            }
            previewNumber.layoutParams = numberLayoutParams

            previewNumber.setTextColor(prefs.getInt("volume_number_color", Color.WHITE))

            // Both saved fonts are applied: the volume font to the number view and the wheel font
            // to the dial.
            val savedVolumeFontName = prefs.getString("volume_number_font", "ntype") ?: "ntype"
            activity.updatePreviewFont(previewNumber, previewDial, savedVolumeFontName, true)

            val savedWheelFontName = prefs.getString("wheel_numbers_font", "ntype") ?: "ntype"
            activity.updatePreviewFont(previewNumber, previewDial, savedWheelFontName, false)

            dialShadowSizeSlider.progress = prefs.getInt("dial_shadow_radius_progress", VolumeDialView.DEFAULT_DIAL_SHADOW_RADIUS_PROGRESS)
            dialInternalShadowWidthSlider.progress = prefs.getInt("dial_internal_shadow_width_progress", VolumeDialView.DEFAULT_DIAL_INTERNAL_SHADOW_WIDTH_PROGRESS)
            dialOutlineToggle.isChecked = prefs.getBoolean("dial_outline_enabled", false)
            dialOutlineThicknessSlider.progress = prefs.getInt("dial_outline_thickness_progress", 50)
            dialOutlineThicknessLayout.visibility = if (dialOutlineToggle.isChecked) View.VISIBLE else View.GONE

            // Sets the preview explicitly because the slider listeners are not attached yet when
            // this runs.
            previewDial.updateShadowRadius(dialShadowSizeSlider.progress)
            previewDial.updateInternalShadowWidth(dialInternalShadowWidthSlider.progress)
            previewDial.setOutlineEnabled(dialOutlineToggle.isChecked)
            previewDial.updateOutlineThickness(dialOutlineThicknessSlider.progress)
        }

        /**
         * Only affects the volume-number preview. With the stroke disabled, paint goes back to
         * FILL with the saved number color.
         */
        private fun applyStrokeToPreview(isForVolumeNumber: Boolean, activity: GeneralActivity, previewNumber: TextView, strokeEnabled: Boolean, thicknessProgress: Int) {
            if (isForVolumeNumber) {
                if (strokeEnabled) {
                    previewNumber.paint.style = Paint.Style.STROKE
                    previewNumber.paint.strokeWidth = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, thicknessProgress / 20.0f, activity.resources.displayMetrics)
                    previewNumber.setTextColor(Color.DKGRAY)
                    previewNumber.alpha = 1.0f
                } else {
                    previewNumber.paint.style = Paint.Style.FILL
                    previewNumber.paint.strokeWidth = 0f
                    val prefs = activity.prefs
                    val originalColor = prefs.getInt("volume_number_color", VolumeDialView.DEFAULT_VOLUME_NUMBER_COLOR)
                    previewNumber.setTextColor(originalColor)
                    previewNumber.alpha = 1.0f
                }
            }
        }

        private fun initializeFontPreview(activity: GeneralActivity, view: View, previewDial: VolumeDialView, previewNumber: TextView, volumeNumberSizeSlider: SeekBar, wheelNumbersSizeSlider: SeekBar, strokeToggle: SwitchMaterial, strokeThicknessSlider: SeekBar, strokeThicknessLayout: LinearLayout, isForVolumeNumber: Boolean) {
            val prefs = activity.prefs
            val sizeMultiplier = prefs.getInt("overlay_size_progress", 54) / 100f
            val targetHeight = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 180f + (205f * sizeMultiplier), activity.resources.displayMetrics).toInt()
            val arcFrame = view.findViewById<View>(R.id.previewContainer).parent as View
            val layoutParams = arcFrame.layoutParams
            layoutParams.height = targetHeight
            arcFrame.layoutParams = layoutParams

            val audioManager = activity.audioManager
            val currentStreamVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC)
            val maxStreamVolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC)
            val progress = if (maxStreamVolume > 0) (currentStreamVolume * 100 / maxStreamVolume) else 0

            previewDial.reloadColorsFromPrefs()
            previewDial.volume = progress
            previewNumber.text = progress.toString()
            val isMoveToRight = prefs.getBoolean("move_to_right", false)
            previewDial.isRightSide = isMoveToRight

            val numberLayoutParams = previewNumber.layoutParams as FrameLayout.LayoutParams
            if (isMoveToRight) {
                numberLayoutParams.gravity = Gravity.END or Gravity.CENTER_VERTICAL
                previewNumber.gravity = Gravity.END
            } else {
                numberLayoutParams.gravity = Gravity.START or Gravity.CENTER_VERTICAL
                previewNumber.gravity = Gravity.START
            }
            previewNumber.layoutParams = numberLayoutParams

            val volumeNumberSize = prefs.getInt("volume_number_size_progress", 27)
            volumeNumberSizeSlider.progress = volumeNumberSize
            previewNumber.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20f + (volumeNumberSize / 100f) * 60f)
            previewNumber.setTextColor(prefs.getInt("volume_number_color", Color.WHITE))

            val wheelNumbersSize = prefs.getInt("wheel_numbers_size_progress", 50)
            wheelNumbersSizeSlider.progress = wheelNumbersSize
            previewDial.updateWheelNumbersSize(wheelNumbersSize)

            val savedVolumeFontName = prefs.getString("volume_number_font", "ntype") ?: "ntype"
            activity.updatePreviewFont(previewNumber, previewDial, savedVolumeFontName, true)

            val savedWheelFontName = prefs.getString("wheel_numbers_font", "ntype") ?: "ntype"
            activity.updatePreviewFont(previewNumber, previewDial, savedWheelFontName, false)

            val originalStrokeEnabled = prefs.getBoolean("volume_number_stroke_enabled", false)
            val originalStrokeWidth = prefs.getFloat("volume_number_stroke_width", VolumeDialView.DEFAULT_VOLUME_NUMBER_STROKE_WIDTH)
            strokeToggle.isChecked = originalStrokeEnabled
            // Inverse of progress / 20. A width of 1.0 restores progress 20.
            strokeThicknessSlider.progress = (originalStrokeWidth * 20).toInt()
            strokeThicknessLayout.visibility = if (originalStrokeEnabled) View.VISIBLE else View.GONE
            applyStrokeToPreview(isForVolumeNumber, activity, previewNumber, originalStrokeEnabled, strokeThicknessSlider.progress)
        }

        /**
         * Converts dp to pixels as a Float. 24dp at density 2.75 is 66px.
         */
        private fun Int.toPx(activity: GeneralActivity) = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, this.toFloat(), activity.resources.displayMetrics)
    }

    /**
     * Interpolates each corner radius linearly. Both arrays are expected to be the same length;
     * here they always hold 8 values.
     */
    private class RadiiEvaluator : TypeEvaluator<FloatArray> {
        override fun evaluate(fraction: Float, startValue: FloatArray, endValue: FloatArray): FloatArray {
            // At fraction 0.5, going from 4dp to 100dp, each radius is 52dp.
            val radii = FloatArray(startValue.size); for (i in radii.indices) radii[i] = startValue[i] + (fraction * (endValue[i] - startValue[i])); return radii
        }
    }
}
