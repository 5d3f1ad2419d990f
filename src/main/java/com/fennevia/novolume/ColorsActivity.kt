package com.fennevia.novolume

import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.MenuItem
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import com.google.android.material.switchmaterial.SwitchMaterial

class ColorsActivity : AppCompatActivity() {

    private lateinit var prefs: SharedPreferences
    private lateinit var serviceLink: MainServiceLink
    private lateinit var billing: MainBilling

    private val handler = Handler(Looper.getMainLooper())
    private lateinit var hideOverlayRunnable: Runnable

    private val colorPreviewMap = mutableMapOf<View, View>()

    private lateinit var dialBackgroundColorLayout: View
    private lateinit var dialShadowColorLayout: View
    private lateinit var progressBarColorLayout: View
    private lateinit var markerColorLayout: View
    private lateinit var minorMarkerColorLayout: View
    private lateinit var indicatorColorLayout: View
    private lateinit var numbersColorLayout: View
    private lateinit var backgroundArcColorLayout: View
    private lateinit var volumeNumberColorLayout: View
    private lateinit var dialOutlineColorLayout: View
    private lateinit var dialInternalShadowColorLayout: View
    private lateinit var dialBackgroundImageLayout: View

    private lateinit var syncShadowColorToggle: SwitchMaterial
    private lateinit var syncShadowWithBackgroundToggle: SwitchMaterial
    private lateinit var colorsLockIcon: ImageView
    private lateinit var colorsContent: View

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_colors)

        val toolbar: Toolbar = findViewById(R.id.toolbar)
        setSupportActionBar(toolbar)
        supportActionBar?.setDisplayShowTitleEnabled(false)
        toolbar.findViewById<TextView>(R.id.toolbarTitle).text = "Colors"
        toolbar.findViewById<View>(R.id.toolbarBackAction).setOnClickListener {
            onBackPressedDispatcher.onBackPressed()
        }

        prefs = getSharedPreferences("AppPrefs", Context.MODE_PRIVATE)
        serviceLink = MainServiceLink(this)
        billing = MainBilling(this)
        billing.initialize()

        // A single Runnable instance is kept so each dismiss posts the same object for the delayed
        // overlay hide.
        hideOverlayRunnable = Runnable {
            serviceLink.sendOverlayVisibilityUpdate(false)
        }

        initializeViews()
        applyRowStyling()
    }

    private fun applyRowStyling() {
        listOf<LinearLayout>(
            findViewById(R.id.colors_main_block),
            findViewById(R.id.colors_elements_block),
            findViewById(R.id.colors_effects_block),
            findViewById(R.id.colors_inner_shadow_block)
        ).forEach(::styleSection)
    }

    private fun styleSection(container: LinearLayout) {
        container.background = null
        container.setPadding(0, 0, 0, 0)
        // Only LinearLayout children with an id that are visible count as rows; separators are
        // plain Views, so they never count as rows on a later restyle.
        val rows = (0 until container.childCount)
            .map { container.getChildAt(it) }
            .filterIsInstance<LinearLayout>()
            .filter { it.id != 0 && it.visibility == View.VISIBLE }
        if (rows.isEmpty()) return
        when {
            rows.size == 1 -> rows.first().setBackgroundResource(R.drawable.list_item_single)
            rows.size > 1 -> {
                rows.first().setBackgroundResource(R.drawable.list_item_top)
                rows.last().setBackgroundResource(R.drawable.list_item_bottom)
                rows.drop(1).dropLast(1).forEach { it.setBackgroundResource(R.drawable.list_item_middle) }
            }
        }

        // Rebuild the separators between rows.
        (0 until container.childCount)
            .map { container.getChildAt(it) }
            .filter { it.tag == "separator" }
            .forEach { container.removeView(it) }

        // One separator goes after each row but the last, so n rows get n - 1 separators. For
        // example, at density 2.0 each separator is 4 px tall with a 48 px inset on both sides.
        for (index in 0 until rows.size - 1) {
            val separator = View(this)
            val params = LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                (2 * resources.displayMetrics.density).toInt()
            )
            val inset = (24 * resources.displayMetrics.density).toInt()
            params.marginStart = inset
            params.marginEnd = inset
            separator.layoutParams = params
            separator.setBackgroundColor(Color.BLACK)
            separator.tag = "separator"

            // The index is looked up again on each pass because every separator added shifts the
            // positions of the children after it.
            val indexInContainer = container.indexOfChild(rows[index])
            if (indexInContainer != -1) {
                // Add after the current row
                container.addView(separator, indexInContainer + 1)
            }
        }
    }

    private fun initializeViews() {
        dialBackgroundColorLayout = findViewById(R.id.dialBackgroundColorLayout)
        dialBackgroundImageLayout = findViewById(R.id.dialBackgroundImageLayout)
        dialShadowColorLayout = findViewById(R.id.dialShadowColorLayout) // Outer shadow
        dialInternalShadowColorLayout = findViewById(R.id.dialInternalShadowColorLayout) // Inner shadow
        progressBarColorLayout = findViewById(R.id.progressBarColorLayout)
        markerColorLayout = findViewById(R.id.markerColorLayout)
        minorMarkerColorLayout = findViewById(R.id.minorMarkerColorLayout)
        indicatorColorLayout = findViewById(R.id.indicatorColorLayout)
        numbersColorLayout = findViewById(R.id.numbersColorLayout)
        backgroundArcColorLayout = findViewById(R.id.backgroundArcColorLayout)
        volumeNumberColorLayout = findViewById(R.id.volumeNumberColorLayout)
        dialOutlineColorLayout = findViewById(R.id.dialOutlineColorLayout)

        val syncWithOuterShadowLayout = findViewById<View>(R.id.syncShadowColorLayout)
        val syncWithBackgroundLayout = findViewById<View>(R.id.syncShadowWithBackgroundLayout)
        syncShadowColorToggle = syncWithOuterShadowLayout.findViewById(R.id.menu_item_switch)
        syncShadowWithBackgroundToggle = syncWithBackgroundLayout.findViewById(R.id.menu_item_switch)
        colorsLockIcon = findViewById(R.id.colorsLockIcon)
        colorsContent = findViewById(R.id.colorsContent)

        setupMenuItem(dialBackgroundColorLayout, "Dial Background", showColorPreview = true)
        setupMenuItem(dialBackgroundImageLayout, "Dial Background Image/Video", showArrow = true)
        setupMenuItem(dialShadowColorLayout, "Dial Shadow", showColorPreview = true)
        setupMenuItem(dialInternalShadowColorLayout, "Inner Dial Shadow", showColorPreview = true)
        setupMenuItem(progressBarColorLayout, "Progress Bar", showColorPreview = true)
        setupMenuItem(markerColorLayout, "Markers", showColorPreview = true)
        setupMenuItem(minorMarkerColorLayout, "Minor Markers", showColorPreview = true)
        setupMenuItem(indicatorColorLayout, "Indicator", showColorPreview = true)
        setupMenuItem(numbersColorLayout, "Numbers", showColorPreview = true)
        setupMenuItem(backgroundArcColorLayout, "Background Arc", showColorPreview = true)
        setupMenuItem(volumeNumberColorLayout, "Volume Number", showColorPreview = true)
        setupMenuItem(dialOutlineColorLayout, "Dial Outline", showColorPreview = true)
        setupMenuItem(syncWithOuterShadowLayout, "Same as outer shadow", showSwitch = true)
        setupMenuItem(syncWithBackgroundLayout, "Same as background color", showSwitch = true)
    }

    private fun setupMenuItem(view: View, title: String, showColorPreview: Boolean = false, showSwitch: Boolean = false, showArrow: Boolean = false, iconResId: Int? = null) {
        val titleTextView = view.findViewById<TextView>(R.id.menu_item_title)
        val arrowView = view.findViewById<View>(R.id.menu_item_arrow)
        val switchView = view.findViewById<View>(R.id.menu_item_switch)
        val colorPreviewView = view.findViewById<View>(R.id.menu_item_color_preview)
        val iconView = view.findViewById<ImageView>(R.id.menu_item_icon)

        titleTextView.text = title

        iconView.visibility = if (iconResId != null) View.VISIBLE else View.GONE
        if (iconResId != null) {
            iconView.setImageResource(iconResId)
        }

        arrowView.visibility = if (showArrow) View.VISIBLE else View.GONE
        switchView.visibility = if (showSwitch) View.VISIBLE else View.GONE
        colorPreviewView.visibility = if (showColorPreview) View.VISIBLE else View.GONE

        if (showColorPreview) {
            // Only rows with a color preview are registered, so map lookups for other rows return
            // null and the color updates are skipped.
            colorPreviewMap[view] = colorPreviewView
        }
    }

    private fun applyColorToPreview(view: View, key: String, default: Int) {
        val color = prefs.getInt(key, default)
        (colorPreviewMap[view]?.background as? GradientDrawable)?.setColor(color)
        view.tag = color
    }

    private fun loadColorSettings() {
        // The inner shadow row is not listed here; its color is filled in by
        // updateInnerShadowColorState() according to the sync flags.
        applyColorToPreview(dialBackgroundColorLayout, "dial_background_color", VolumeDialView.DEFAULT_DIAL_BACKGROUND_COLOR)
        applyColorToPreview(dialShadowColorLayout, "dial_shadow_color", VolumeDialView.DEFAULT_DIAL_SHADOW_COLOR)
        applyColorToPreview(progressBarColorLayout, "progress_bar_color", VolumeDialView.DEFAULT_PROGRESS_BAR_COLOR)
        applyColorToPreview(markerColorLayout, "marker_color", VolumeDialView.DEFAULT_MARKER_COLOR)
        applyColorToPreview(minorMarkerColorLayout, "minor_marker_color", VolumeDialView.DEFAULT_MINOR_MARKER_COLOR)
        applyColorToPreview(indicatorColorLayout, "indicator_color", VolumeDialView.DEFAULT_INDICATOR_COLOR)
        applyColorToPreview(numbersColorLayout, "numbers_color", VolumeDialView.DEFAULT_NUMBERS_COLOR)
        applyColorToPreview(backgroundArcColorLayout, "background_arc_color", VolumeDialView.DEFAULT_BACKGROUND_ARC_COLOR)
        applyColorToPreview(volumeNumberColorLayout, "volume_number_color", VolumeDialView.DEFAULT_VOLUME_NUMBER_COLOR)
        applyColorToPreview(dialOutlineColorLayout, "dial_outline_color", VolumeDialView.DEFAULT_DIAL_OUTLINE_COLOR)

        // Defaults: background sync starts on and outer shadow sync starts off, matching the
        // defaults used when these flags are absent.
        syncShadowWithBackgroundToggle.isChecked = prefs.getBoolean("sync_shadow_with_background", true)
        syncShadowColorToggle.isChecked = prefs.getBoolean("sync_shadow_color", false)
        // This runs after the toggles are set so the inner shadow row's enabled state and color
        // reflect the loaded flags.
        updateInnerShadowColorState()
    }

    private fun setupListeners() {
        dialBackgroundImageLayout.setOnClickListener {
            startActivity(Intent(this, DialBackgroundActivity::class.java))
        }

        // Listener for the "Same as background color" toggle
        syncShadowWithBackgroundToggle.setOnCheckedChangeListener { buttonView, isChecked ->
            if (buttonView.isPressed) {
                if (isChecked) {
                    // If this toggle is turned on, it must turn off the other one.
                    syncShadowColorToggle.isChecked = false
                }
                updateInnerShadowColorState()
                saveColorSettingsAndNotify()
            }
        }

        // Listener for the "Same as outer shadow" toggle
        syncShadowColorToggle.setOnCheckedChangeListener { buttonView, isChecked ->
            if (buttonView.isPressed) {
                if (isChecked) {
                    // If this toggle is turned on, it must turn off the other one.
                    syncShadowWithBackgroundToggle.isChecked = false
                }
                updateInnerShadowColorState()
                saveColorSettingsAndNotify()
            }
        }

        setupColorPickerListeners()
    }

    private fun setupColorPickerListeners() {
        // Each color row mapped to its preference key and default color
        val viewToKeyMap = mapOf(
            dialBackgroundColorLayout to ("dial_background_color" to VolumeDialView.DEFAULT_DIAL_BACKGROUND_COLOR),
            dialShadowColorLayout to ("dial_shadow_color" to VolumeDialView.DEFAULT_DIAL_SHADOW_COLOR),
            dialInternalShadowColorLayout to ("dial_internal_shadow_color" to VolumeDialView.DEFAULT_DIAL_INTERNAL_SHADOW_COLOR),
            progressBarColorLayout to ("progress_bar_color" to VolumeDialView.DEFAULT_PROGRESS_BAR_COLOR),
            markerColorLayout to ("marker_color" to VolumeDialView.DEFAULT_MARKER_COLOR),
            minorMarkerColorLayout to ("minor_marker_color" to VolumeDialView.DEFAULT_MINOR_MARKER_COLOR),
            indicatorColorLayout to ("indicator_color" to VolumeDialView.DEFAULT_INDICATOR_COLOR),
            numbersColorLayout to ("numbers_color" to VolumeDialView.DEFAULT_NUMBERS_COLOR),
            backgroundArcColorLayout to ("background_arc_color" to VolumeDialView.DEFAULT_BACKGROUND_ARC_COLOR),
            volumeNumberColorLayout to ("volume_number_color" to VolumeDialView.DEFAULT_VOLUME_NUMBER_COLOR),
            dialOutlineColorLayout to ("dial_outline_color" to VolumeDialView.DEFAULT_DIAL_OUTLINE_COLOR)
        )

        viewToKeyMap.forEach { (view, pair) ->
            val (key, default) = pair
            view.setOnClickListener { clickedItem ->
                if (!clickedItem.isEnabled) return@setOnClickListener
                // The row's tag holds the color last shown or picked, so reopening the picker
                // starts from an unsaved pick; the preference value is used only when the tag
                // holds no Int.
                val currentColor = clickedItem.tag as? Int ?: prefs.getInt(key, default)
                val dialog = CustomColorPickerDialog.newInstance(currentColor, key)

                dialog.setOnColorSetListener { newColor ->
                    (colorPreviewMap[clickedItem]?.background as? GradientDrawable)?.setColor(newColor)
                    clickedItem.tag = newColor

                    // If the background was changed, update the inner shadow if it's synced
                    if (clickedItem.id == R.id.dialBackgroundColorLayout) {
                        if (syncShadowWithBackgroundToggle.isChecked) {
                            (colorPreviewMap[dialInternalShadowColorLayout]?.background as? GradientDrawable)?.setColor(newColor)
                            dialInternalShadowColorLayout.tag = newColor
                        }
                    }

                    // If the outer shadow was changed, update the inner one if it's synced
                    if (clickedItem.id == R.id.dialShadowColorLayout) {
                        // Background sync takes precedence over outer-shadow sync, so the inner
                        // shadow follows the outer shadow only while "Same as background color" is
                        // off. The same rule is applied to the realtime updates below.
                        if (syncShadowColorToggle.isChecked && !syncShadowWithBackgroundToggle.isChecked) {
                            (colorPreviewMap[dialInternalShadowColorLayout]?.background as? GradientDrawable)?.setColor(newColor)
                            dialInternalShadowColorLayout.tag = newColor
                        }
                    }
                    saveColorSettingsAndNotify()
                }

                dialog.setOnColorUpdateListener { updatedKey, newColor ->
                    serviceLink.sendRealtimeColorUpdate(updatedKey, newColor)
                    // Realtime updates are sent per key while the dialog is open; the synced inner
                    // shadow key is forwarded explicitly so the overlay matches what the preview
                    // rows will show.
                    if (updatedKey == "dial_background_color" && syncShadowWithBackgroundToggle.isChecked) {
                        serviceLink.sendRealtimeColorUpdate("dial_internal_shadow_color", newColor)
                    }
                    if (updatedKey == "dial_shadow_color" && syncShadowColorToggle.isChecked && !syncShadowWithBackgroundToggle.isChecked) {
                        serviceLink.sendRealtimeColorUpdate("dial_internal_shadow_color", newColor)
                    }
                }

                dialog.setOnPreviewToggledListener { isPreviewing ->
                    serviceLink.sendAutoHideUpdate(!isPreviewing)
                    serviceLink.sendOverlayInteractionAllowedUpdate(!isPreviewing)
                    if (isPreviewing) {
                        // A hide still pending from an earlier dismissal would end this preview.
                        handler.removeCallbacks(hideOverlayRunnable)
                        serviceLink.sendOverlayVisibilityUpdate(true)
                    }
                }

                // When the dialog closes without a color being set, sendColorSettingsUpdate()
                // makes the service reload the saved settings, dropping any realtime preview
                // colors. Auto-hide and interaction are restored either way, and the overlay is
                // hidden 3000 ms later.
                dialog.setOnDismissListener { wasSet ->
                    if (!wasSet) {
                        serviceLink.sendColorSettingsUpdate()
                    }
                    serviceLink.sendAutoHideUpdate(true)
                    serviceLink.sendOverlayInteractionAllowedUpdate(true)
                    handler.postDelayed(hideOverlayRunnable, 3000)
                }

                dialog.show(supportFragmentManager, "colorPicker")
            }
        }
    }

    // Updates the enabled state and displayed color of the inner shadow row
    private fun updateInnerShadowColorState() {
        val syncWithBackground = syncShadowWithBackgroundToggle.isChecked
        val syncWithOuter = syncShadowColorToggle.isChecked

        // If "Same as background" is ON, "Same as outer shadow" becomes disabled.
        syncShadowColorToggle.isEnabled = !syncWithBackground
        syncShadowColorToggle.alpha = if (syncWithBackground) 0.5f else 1.0f

        // The inner shadow picker is disabled if EITHER toggle is active
        val isInnerShadowPickerDisabled = syncWithBackground || syncWithOuter
        dialInternalShadowColorLayout.isEnabled = !isInnerShadowPickerDisabled
        dialInternalShadowColorLayout.alpha = if (isInnerShadowPickerDisabled) 0.5f else 1.0f

        // Determine which color should be displayed for the inner shadow
        val color = when {
            // The tag of the source row is preferred over its preference so that a color just
            // picked, but not yet reloaded from storage, is reflected here.
            syncWithBackground -> dialBackgroundColorLayout.tag as? Int
                ?: prefs.getInt("dial_background_color", VolumeDialView.DEFAULT_DIAL_BACKGROUND_COLOR)
            syncWithOuter -> dialShadowColorLayout.tag as? Int
                ?: prefs.getInt("dial_shadow_color", VolumeDialView.DEFAULT_DIAL_SHADOW_COLOR)
            // Unsynced, the stored color is used: the row's own tag may still hold the synced one,
            // and every pick of this row is saved at once.
            else -> prefs.getInt("dial_internal_shadow_color", VolumeDialView.DEFAULT_DIAL_INTERNAL_SHADOW_COLOR)
        }
        (colorPreviewMap[dialInternalShadowColorLayout]?.background as? GradientDrawable)?.setColor(color)
        // The resolved color is written back to the tag so later reads of the inner shadow row,
        // including the click handler, see the color currently displayed.
        dialInternalShadowColorLayout.tag = color
    }

    private fun updateDialImageState() {
        val imagePath = prefs.getString("dial_background_image_path", null)
        // A stored image path disables the background color row; a null path means no image is
        // set.
        if (imagePath != null) {
            dialBackgroundColorLayout.isEnabled = false
            dialBackgroundColorLayout.alpha = 0.5f
        } else {
            dialBackgroundColorLayout.isEnabled = true
            dialBackgroundColorLayout.alpha = 1.0f
        }
    }

    private fun saveColorSettingsAndNotify() {
        val editor = prefs.edit()
        (dialBackgroundColorLayout.tag as? Int)?.let { editor.putInt("dial_background_color", it) }
        (dialShadowColorLayout.tag as? Int)?.let { editor.putInt("dial_shadow_color", it) }
        (progressBarColorLayout.tag as? Int)?.let { editor.putInt("progress_bar_color", it) }
        (markerColorLayout.tag as? Int)?.let { editor.putInt("marker_color", it) }
        (minorMarkerColorLayout.tag as? Int)?.let { editor.putInt("minor_marker_color", it) }
        (indicatorColorLayout.tag as? Int)?.let { editor.putInt("indicator_color", it) }
        (numbersColorLayout.tag as? Int)?.let { editor.putInt("numbers_color", it) }
        (backgroundArcColorLayout.tag as? Int)?.let { editor.putInt("background_arc_color", it) }
        (volumeNumberColorLayout.tag as? Int)?.let { editor.putInt("volume_number_color", it) }
        (dialOutlineColorLayout.tag as? Int)?.let { editor.putInt("dial_outline_color", it) }

        // Save the shadow sync flags; the inner shadow color only when it isn't synced
        editor.putBoolean("sync_shadow_with_background", syncShadowWithBackgroundToggle.isChecked)
        editor.putBoolean("sync_shadow_color", syncShadowColorToggle.isChecked)
        // When either sync is on, the inner shadow tag holds the synced color, so it is not
        // written; the stored inner shadow color stays as the user last picked it for when syncing
        // is turned off.
        if (!syncShadowColorToggle.isChecked && !syncShadowWithBackgroundToggle.isChecked) {
            (dialInternalShadowColorLayout.tag as? Int)?.let { editor.putInt("dial_internal_shadow_color", it) }
        }

        // apply() writes asynchronously; the service is notified right after, so it may reload
        // before the write reaches disk, though in-process readers of the same preferences see the
        // new values at once.
        editor.apply()
        serviceLink.sendColorSettingsUpdate()
    }

    private fun checkPremiumStatus() {
        val isPremium = prefs.getBoolean("is_premium_user", false)
        colorsLockIcon.visibility = if (isPremium) View.GONE else View.VISIBLE
        colorsContent.alpha = if (isPremium) 1.0f else 0.5f

        // Rows that open the purchase dialog for non-premium users
        val viewsToHandlePremium = listOf(
            dialBackgroundColorLayout,
            dialBackgroundImageLayout,
            dialShadowColorLayout,
            dialInternalShadowColorLayout,
            progressBarColorLayout,
            markerColorLayout,
            minorMarkerColorLayout,
            indicatorColorLayout,
            numbersColorLayout,
            backgroundArcColorLayout,
            volumeNumberColorLayout,
            dialOutlineColorLayout,
            findViewById<View>(R.id.syncShadowColorLayout),
            findViewById<View>(R.id.syncShadowWithBackgroundLayout)
        )

        // For premium users, the settings are loaded and the real listeners attached. For others,
        // every row opens the purchase dialog instead.
        if (isPremium) {
            viewsToHandlePremium.forEach { it.setOnClickListener(null) }
            loadColorSettings()
            setupListeners()
        } else {
            viewsToHandlePremium.forEach { view ->
                view.setOnClickListener { billing.showPurchaseDialog() }
            }
            // The switches are made clickable, while the rows' listeners in this branch only open
            // the purchase dialog.
            syncShadowColorToggle.isClickable = true
            syncShadowWithBackgroundToggle.isClickable = true
        }
        updateDialImageState()
    }

    override fun onResume() {
        super.onResume()
        billing.restorePurchases()
        // Premium status is read only after a 200 ms delay, following restorePurchases(); a check
        // run straight away could read the stored flag before the purchase restore has had a
        // chance to update it. This also means listeners are attached again on every resume,
        // replacing earlier ones on the same views.
        Handler(Looper.getMainLooper()).postDelayed({ checkPremiumStatus() }, 200)
        applyRowStyling()
        updateDialImageState()
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == android.R.id.home) {
            finish()
            return true
        }
        return super.onOptionsItemSelected(item)
    }
}
