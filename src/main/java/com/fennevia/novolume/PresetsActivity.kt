package com.fennevia.novolume

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.graphics.Color
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.HorizontalScrollView
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar

class PresetsActivity : AppCompatActivity() {

    private lateinit var prefs: SharedPreferences
    private lateinit var presets: MainPresets
    private lateinit var billing: MainBilling

    // UI Properties
    private lateinit var presetsContainer: LinearLayout
    private lateinit var presetsHorizontalScrollView: HorizontalScrollView
    private lateinit var leftArrowButton: ImageButton
    private lateinit var rightArrowButton: ImageButton
    private lateinit var presetsContainerLayout: RelativeLayout
    private lateinit var noPresetsText: TextView
    private lateinit var exportPresetLayout: View
    private lateinit var importPresetLayout: View
    private lateinit var uploadPresetLayout: View
    private lateinit var browseCommunityPresetsLayout: View
    private lateinit var presetsLockIcon: ImageView

    /**
     * Launchers are registered as field initializers, which satisfies the rule that they must
     * exist before the activity reaches STARTED.
     */
    private val communityPresetLauncher: ActivityResultLauncher<Intent> = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) {
        if (it.resultCode == Activity.RESULT_OK) {
            PresetTransfer.presetJson?.let { json ->
                presets.showImportOptionsDialog(json)
                // The shared value is cleared after the dialog is shown so a later OK result
                // cannot import the same preset twice.
                PresetTransfer.presetJson = null // Reset after use
            }
        }
    }

    private val exportPresetLauncher: ActivityResultLauncher<Intent> = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
        if (result.resultCode == Activity.RESULT_OK) {
            // A result without a URI is ignored.
            result.data?.data?.let { uri ->
                presets.handleExportPresetResult(uri)
            }
        }
    }

    private val importPresetLauncher: ActivityResultLauncher<Intent> = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
        if (result.resultCode == Activity.RESULT_OK) {
            result.data?.data?.let { uri -> presets.importPresetFromFile(uri) }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_presets)

        val toolbar = findViewById<Toolbar>(R.id.toolbar)
        setSupportActionBar(toolbar)
        supportActionBar?.setDisplayShowTitleEnabled(false)

        toolbar.findViewById<TextView>(R.id.toolbarTitle).text = "Presets"
        toolbar.findViewById<View>(R.id.toolbarBackAction).setOnClickListener { onBackPressed() }

        prefs = getSharedPreferences("AppPrefs", Context.MODE_PRIVATE)
        
        initializeViews()

        presets = MainPresets(this)
        presets.initialize()
        // MainPresets gets the export launcher from this activity because only the activity can
        // register it.
        presets.initializeLaunchers(exportPresetLauncher)

        billing = MainBilling(this)
        billing.initialize()

        applyRowStyling()
    }

    private fun applyRowStyling() {
        val sections = listOf<LinearLayout>(
            findViewById(R.id.presets_actions_block)
        )
        sections.forEach { styleSection(it) }
    }

    private fun styleSection(container: LinearLayout) {
        container.background = null
        container.setPadding(0, 0, 0, 0)

        // Only visible LinearLayout children with an id count as rows. Separators are plain Views
        // without an id, so they are never styled as rows.
        val items = (0 until container.childCount)
            .map { container.getChildAt(it) }
            .filter { it is LinearLayout && it.id != 0 && it.visibility == View.VISIBLE }

        // An empty block keeps its cleared background and padding, and no separators are added.
        if (items.isEmpty()) return

        when {
            // One row gets the single rounded shape. With more rows, the first is top, the last is
            // bottom and any in between are middle.
            items.size == 1 -> items.first().setBackgroundResource(R.drawable.list_item_single)
            items.size > 1 -> {
                items.first().setBackgroundResource(R.drawable.list_item_top)
                items.last().setBackgroundResource(R.drawable.list_item_bottom)
                items.drop(1).dropLast(1).forEach { it.setBackgroundResource(R.drawable.list_item_middle) }
            }
        }

        // Separators from an earlier call are removed first. Styling runs in both onCreate and
        // onResume, and without this each resume would stack another set of separators.
        val separators = (0 until container.childCount)
            .map { container.getChildAt(it) }
            .filter { it.tag == "separator" }
        separators.forEach { container.removeView(it) }

        for (i in 0 until items.size - 1) {
            val separator = View(this)
            val params = LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                (2 * resources.displayMetrics.density).toInt()
            )
            val horizontalMargin = (24 * resources.displayMetrics.density).toInt()
            params.marginStart = horizontalMargin
            params.marginEnd = horizontalMargin
            separator.layoutParams = params
            separator.setBackgroundColor(Color.BLACK)
            separator.tag = "separator"
            // The index is looked up again on every pass because each inserted separator shifts
            // the positions of the rows after it.
            val childIndex = container.indexOfChild(items[i])

            // A separator is placed right after each row except the last. Three rows get two
            // separators.
            if (childIndex != -1) {
                container.addView(separator, childIndex + 1)
            }
        }
    }

    private fun initializeViews() {
        presetsContainer = findViewById(R.id.presetsContainer)
        presetsHorizontalScrollView = findViewById(R.id.presetsHorizontalScrollView)
        leftArrowButton = findViewById(R.id.leftArrowButton)
        rightArrowButton = findViewById(R.id.rightArrowButton)
        presetsContainerLayout = findViewById(R.id.presetsContainerLayout)
        noPresetsText = findViewById(R.id.noPresetsText)

        exportPresetLayout = findViewById(R.id.exportPresetLayout)
        importPresetLayout = findViewById(R.id.importPresetLayout)
        uploadPresetLayout = findViewById(R.id.uploadPresetLayout)
        browseCommunityPresetsLayout = findViewById(R.id.browseCommunityPresetsLayout)
        presetsLockIcon = findViewById(R.id.presetsLockIcon)

        setupMenuItem(exportPresetLayout, "Save Current Design as Preset")
        setupMenuItem(importPresetLayout, "Import a Preset")
        setupMenuItem(browseCommunityPresetsLayout, "Browse Community Presets")
        setupMenuItem(uploadPresetLayout, "Upload a Preset")
    }

    private fun setupMenuItem(layout: View, title: String) {
        layout.findViewById<TextView>(R.id.menu_item_title).text = title
        layout.findViewById<View>(R.id.menu_item_arrow).visibility = View.VISIBLE
        layout.findViewById<View>(R.id.menu_item_switch).visibility = View.GONE
        layout.findViewById<View>(R.id.menu_item_slider).visibility = View.GONE
    }

    private fun setupListeners() {
        exportPresetLayout.setOnClickListener { presets.showExportPresetDialog() }
        importPresetLayout.setOnClickListener {
            importPresetLauncher.launch(Intent(Intent.ACTION_OPEN_DOCUMENT).addCategory(Intent.CATEGORY_OPENABLE).setType("application/json"))
        }
        uploadPresetLayout.setOnClickListener { presets.showUploadPresetDialog() }
        browseCommunityPresetsLayout.setOnClickListener { presets.browseCommunityPresets(communityPresetLauncher) }
        leftArrowButton.setOnClickListener {
            // Each arrow press scrolls by one full viewport width in that direction.
            presetsHorizontalScrollView.smoothScrollBy(-presetsHorizontalScrollView.width, 0)
        }
        rightArrowButton.setOnClickListener {
            presetsHorizontalScrollView.smoothScrollBy(presetsHorizontalScrollView.width, 0)
        }
        presetsHorizontalScrollView.viewTreeObserver.addOnScrollChangedListener { updateArrowVisibility() }
    }

    private fun checkPremiumStatus() {
        val isPremium = prefs.getBoolean("is_premium_user", false)

        presetsLockIcon.visibility = if (isPremium) View.GONE else View.VISIBLE

        val presetsActionsBlock = findViewById<View>(R.id.presets_actions_block)
        val installedPresetsBlock = findViewById<View>(R.id.installed_presets_block)

        // Both blocks are dimmed to half opacity while locked, and they stay tappable so the
        // purchase dialog can open.
        presetsActionsBlock.alpha = if (isPremium) 1.0f else 0.5f
        installedPresetsBlock.alpha = if (isPremium) 1.0f else 0.5f

        // All five handlers are cleared first so that switching between premium and non-premium
        // replaces the click actions instead of leaving the previous state's handlers in place.
        exportPresetLayout.setOnClickListener(null)
        importPresetLayout.setOnClickListener(null)
        uploadPresetLayout.setOnClickListener(null)
        browseCommunityPresetsLayout.setOnClickListener(null)
        presetsContainerLayout.setOnClickListener(null)

        if (isPremium) {
            setupListeners()
            reloadPresets()
        } else {
            exportPresetLayout.setOnClickListener { billing.showPurchaseDialog() }
            importPresetLayout.setOnClickListener { billing.showPurchaseDialog() }
            uploadPresetLayout.setOnClickListener { billing.showPurchaseDialog() }
            browseCommunityPresetsLayout.setOnClickListener { billing.showPurchaseDialog() }
            // Without premium, installed presets are removed from view and the container shows the
            // unlock prompt instead.
            presetsContainer.removeAllViews()
            noPresetsText.text = "Unlock Presets with Premium"
            noPresetsText.visibility = View.VISIBLE
            presetsContainerLayout.setOnClickListener { billing.showPurchaseDialog() }
            leftArrowButton.visibility = View.INVISIBLE
            rightArrowButton.visibility = View.INVISIBLE
        }
    }

    fun reloadPresets() {
        presets.loadAndDisplayPresets(presetsContainer, noPresetsText, presetsContainerLayout)
        // Posting defers the arrow check until the scroll view has laid out the reloaded children.
        // Before that, canScrollHorizontally would still reflect the old content.
        presetsHorizontalScrollView.post { updateArrowVisibility() }
    }

    private fun updateArrowVisibility() {
        // A direction of -1 tests for content hidden to the left, and 1 tests for content hidden
        // to the right.
        val canScrollLeft = presetsHorizontalScrollView.canScrollHorizontally(-1)
        val canScrollRight = presetsHorizontalScrollView.canScrollHorizontally(1)
        leftArrowButton.visibility = if (canScrollLeft) View.VISIBLE else View.INVISIBLE
        rightArrowButton.visibility = if (canScrollRight) View.VISIBLE else View.INVISIBLE
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == android.R.id.home) {
            finish()
            return true
        }
        return super.onOptionsItemSelected(item)
    }

    override fun onResume() {
        super.onResume()
        billing.restorePurchases()
        // The premium check runs on the main thread 200 ms after restorePurchases is started, and
        // reads the "is_premium_user" flag from prefs at that moment.
        Handler(Looper.getMainLooper()).postDelayed({
            checkPremiumStatus()
        }, 200)
        // This runs immediately, before the delayed premium check, so the row backgrounds are
        // refreshed on every resume.
        applyRowStyling()
    }
}
