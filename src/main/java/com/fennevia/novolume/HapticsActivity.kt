package com.fennevia.novolume

import android.content.SharedPreferences
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import com.google.android.material.textfield.TextInputEditText

/**
 * Settings screen for four haptic durations, stored as longs in "AppPrefs"; inputs load and save
 * only when "is_premium_user" is true.
 */
class HapticsActivity : AppCompatActivity() {

    private lateinit var prefs: SharedPreferences
    private lateinit var serviceLink: MainServiceLink
    private lateinit var billing: MainBilling

    // UI references
    private lateinit var lightHapticLayout: View
    private lateinit var strongHapticLayout: View
    private lateinit var boundaryHapticLayout: View
    private lateinit var tappingHapticLayout: View

    private lateinit var lightHapticDurationInput: TextInputEditText
    private lateinit var strongHapticDurationInput: TextInputEditText
    private lateinit var boundaryHapticDurationInput: TextInputEditText
    private lateinit var tappingHapticDurationInput: TextInputEditText

    private lateinit var hapticsLockIcon: ImageView
    private lateinit var hapticsContent: View

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_haptics)

        // Setup toolbar
        val toolbar: androidx.appcompat.widget.Toolbar = findViewById(R.id.toolbar)
        setSupportActionBar(toolbar)
        supportActionBar?.setDisplayShowTitleEnabled(false)
        
        // Set the toolbar title
        val toolbarTitle = toolbar.findViewById<TextView>(R.id.toolbarTitle)
        toolbarTitle.text = "Haptics"
        
        toolbar.findViewById<View>(R.id.toolbarBackAction).setOnClickListener {
            onBackPressed()
        }

        prefs = getSharedPreferences("AppPrefs", MODE_PRIVATE)
        serviceLink = MainServiceLink(this)
        billing = MainBilling(this)
        billing.initialize()

        initializeViews()
        applyRowStyling()
    }

    private fun applyRowStyling() {
        val sections = listOf<LinearLayout>(
            findViewById(R.id.haptics_block)
        )
        sections.forEach { styleSection(it) }
    }

    private fun styleSection(container: LinearLayout) {
        container.background = null
        container.setPadding(0, 0, 0, 0)

        val children = (0 until container.childCount).map { container.getChildAt(it) }
        // Only visible LinearLayout children with an id count as rows, so separators (plain Views
        // without ids) and hidden rows are skipped.
        val itemViews = children.filter { it is LinearLayout && it.id != 0 && it.visibility == View.VISIBLE }

        if (itemViews.isNotEmpty()) {
            // One row gets the single rounded background; otherwise top and bottom get end shapes
            // and the rest the middle shape, e.g. 4 rows give top, middle, middle, bottom.
            when (itemViews.size) {
                1 -> itemViews.first().setBackgroundResource(R.drawable.list_item_single)
                else -> {
                    itemViews.first().setBackgroundResource(R.drawable.list_item_top)
                    itemViews.last().setBackgroundResource(R.drawable.list_item_bottom)
                    itemViews.drop(1).dropLast(1).forEach { it.setBackgroundResource(R.drawable.list_item_middle) }
                }
            }

            // Separators from a previous pass are removed first; styling runs in onCreate and
            // again in onResume and would otherwise duplicate them.
            val existingSeparators = children.filter { it.tag == "separator" }
            existingSeparators.forEach { container.removeView(it) }

            // One separator between each pair of rows, none after the last: 4 rows give 3
            // separators.
            for (i in 0 until itemViews.size - 1) {
                val separator = View(this)
                val lp = LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    (2 * resources.displayMetrics.density).toInt()
                )
                val marginPx = (24 * resources.displayMetrics.density).toInt()
                lp.marginStart = marginPx
                lp.marginEnd = marginPx
                separator.layoutParams = lp
                separator.setBackgroundColor(0xFF000000.toInt())
                separator.tag = "separator"

                // The index is looked up per iteration because each inserted separator shifts
                // later children; the separator goes right after its row.
                val currentIndex = container.indexOfChild(itemViews[i])
                if (currentIndex != -1) {
                    container.addView(separator, currentIndex + 1)
                }
            }
        }
    }

    private fun initializeViews() {
        // Duration layouts
        lightHapticLayout = findViewById(R.id.lightHapticDurationLayout)
        strongHapticLayout = findViewById(R.id.strongHapticDurationLayout)
        boundaryHapticLayout = findViewById(R.id.boundaryHapticDurationLayout)
        tappingHapticLayout = findViewById(R.id.tappingHapticDurationLayout)

        // Duration inputs
        lightHapticDurationInput = findViewById(R.id.lightHapticDurationInput)
        strongHapticDurationInput = findViewById(R.id.strongHapticDurationInput)
        boundaryHapticDurationInput = findViewById(R.id.boundaryHapticDurationInput)
        tappingHapticDurationInput = findViewById(R.id.tappingHapticDurationInput)

        // Premium UI elements
        hapticsLockIcon = findViewById(R.id.hapticsLockIcon)
        hapticsContent = findViewById(R.id.hapticsContent)
    }

    private fun loadSettings() {
        lightHapticDurationInput.setText(prefs.getLong("light_haptic_duration", 10L).toString())
        strongHapticDurationInput.setText(prefs.getLong("strong_haptic_duration", 50L).toString())
        boundaryHapticDurationInput.setText(prefs.getLong("boundary_haptic_duration", 200L).toString())
        tappingHapticDurationInput.setText(prefs.getLong("tapping_haptic_duration", 20L).toString())
    }

    private fun setupListeners() {

        lightHapticDurationInput.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {}
            // Save runs before the update is sent, so the service is notified after the new values
            // are queued; apply() writes to disk asynchronously.
            override fun afterTextChanged(s: Editable) {
                saveHapticSettings()
                serviceLink.sendHapticSettingsUpdate()
            }
        })

        strongHapticDurationInput.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {}
            override fun afterTextChanged(s: Editable) {
                saveHapticSettings()
                serviceLink.sendHapticSettingsUpdate()
            }
        })

        boundaryHapticDurationInput.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {}
            override fun afterTextChanged(s: Editable) {
                saveHapticSettings()
                serviceLink.sendHapticSettingsUpdate()
            }
        })

        tappingHapticDurationInput.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {}
            override fun afterTextChanged(s: Editable) {
                saveHapticSettings()
                serviceLink.sendHapticSettingsUpdate()
            }
        })


    }

    private fun saveHapticSettings() {
        // Empty or non-numeric text falls back to the same defaults loadSettings uses, so clearing
        // a field stores that field's default rather than nothing.
        val lightDuration = lightHapticDurationInput.text?.toString()?.toLongOrNull() ?: 10L
        val strongDuration = strongHapticDurationInput.text?.toString()?.toLongOrNull() ?: 50L
        val boundaryDuration = boundaryHapticDurationInput.text?.toString()?.toLongOrNull() ?: 200L
        val tappingDuration = tappingHapticDurationInput.text?.toString()?.toLongOrNull() ?: 20L

        // All four fields are written together on any single edit, so each key always reflects its
        // input's current text.
        prefs.edit().apply {
            putLong("light_haptic_duration", lightDuration)
            putLong("strong_haptic_duration", strongDuration)
            putLong("boundary_haptic_duration", boundaryDuration)
            putLong("tapping_haptic_duration", tappingDuration)
            apply()
        }
    }

    private fun checkPremiumStatus() {
        val isPremiumUser = prefs.getBoolean("is_premium_user", false)
        
        // Update lock state
        hapticsLockIcon.visibility = if (isPremiumUser) View.GONE else View.VISIBLE
        hapticsContent.alpha = if (isPremiumUser) 1.0f else 0.5f
        
        // Control editing access based on premium status
        val allInputs = listOf(
            lightHapticDurationInput, strongHapticDurationInput, boundaryHapticDurationInput, tappingHapticDurationInput
        )
        
        if (isPremiumUser) {
            // Enable editing
            loadSettings()
            // Listeners are added on each premium check, so every resume stacks another watcher
            // per input and each edit then saves and notifies once per watcher.
            setupListeners()
            
            // Enable all inputs
            allInputs.forEach { input ->
                input.isFocusable = true
                input.isFocusableInTouchMode = true
                input.parent?.let { parent ->
                    if (parent is View) {
                        // Clears the purchase-dialog listener a previous non-premium check may
                        // have set on the same row.
                        parent.setOnClickListener(null) // Remove click listener
                    }
                }
            }
        } else {
            // Values are neither loaded nor saved; clicking a row offers the purchase
            allInputs.forEach { input ->
                input.isFocusable = true
                input.isFocusableInTouchMode = true
                // Set click listeners to trigger purchase dialog
                input.parent?.let { parent ->
                    if (parent is View) {
                        // The listener sits on the input's parent, so the purchase dialog is
                        // offered from the row while the stored values stay untouched.
                        parent.setOnClickListener { billing.showPurchaseDialog() }
                    }
                }
            }
        }
    }

    override fun onResume() {
        super.onResume()
        billing.restorePurchases()
        
        // Check premium status after a short delay
        android.os.Handler(android.os.Looper.getMainLooper()).postDelayed({
            checkPremiumStatus()
        }, 200)
        
        applyRowStyling()
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            android.R.id.home -> {
                finish()
                return true
            }
        }
        return super.onOptionsItemSelected(item)
    }
}
