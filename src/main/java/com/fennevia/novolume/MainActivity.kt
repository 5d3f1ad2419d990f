package com.fennevia.novolume

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

class MainActivity : AppCompatActivity() {

    companion object {
        // The setting keys a preset carries, by type, each with the default the app reads it with;
        // MainPresets writes and restores exactly these.
        val ALL_SETTINGS_KEYS_INT = mapOf(
            "overlay_position" to 1000, "overlay_size_progress" to 54, "volume_number_size_progress" to 27,
            "wheel_numbers_size_progress" to 50, "dial_shadow_radius_progress" to 30, "dial_internal_shadow_width_progress" to 75,
            "volume_sensitivity_progress" to 45, "dial_outline_thickness_progress" to 50
        )
        /**
         * sync_shadow_with_background is the only flag here that defaults to true.
         */
        val ALL_SETTINGS_KEYS_BOOL = mapOf(
            "haptics_enabled" to false, "dial_internal_shadow_enabled" to false, "volume_steps_enabled" to false,
            "move_to_right" to false, "invert_scrolling" to false, "volume_number_stroke_enabled" to false,
            "sync_shadow_color" to false, "sync_shadow_with_background" to true, "dial_outline_enabled" to false
        )
        val ALL_SETTINGS_KEYS_STRING = mapOf("volume_number_font" to "ntype", "wheel_numbers_font" to "ntype")
        /**
         * Kept as Long, so they must be written and read with the Long pref calls. Reading them as
         * Int would fail.
         */
        val ALL_SETTINGS_KEYS_LONG = mapOf(
            "light_haptic_duration" to 10L, "strong_haptic_duration" to 50L, "boundary_haptic_duration" to 200L, "tapping_haptic_duration" to 20L
        )
        val ALL_SETTINGS_KEYS_FLOAT = mapOf("volume_number_stroke_width" to 1.0f)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)

        val toolbar = findViewById<Toolbar>(R.id.toolbar)
        setSupportActionBar(toolbar)
        supportActionBar?.setDisplayShowTitleEnabled(false)
        toolbar.findViewById<TextView>(R.id.toolbarTitle).text = "Volume Dial"
        // This is the root screen, so it has no back action.
        toolbar.findViewById<View>(R.id.toolbarBackAction).visibility = View.GONE

        // The carousel shows these five drawables in this order, scrolling sideways.
        findViewById<RecyclerView>(R.id.designCarousel).apply {
            layoutManager = LinearLayoutManager(this@MainActivity, LinearLayoutManager.HORIZONTAL, false)
            adapter = ImageCarouselAdapter(listOf(R.drawable.novol2, R.drawable.novol3, R.drawable.novol4, R.drawable.novol5, R.drawable.novol6))
        }

        // Each menu row pairs a layout id with its title and target screen. A new screen needs
        // both an entry here and a row with that id in the layout.
        listOf(
            R.id.generalLayout to ("General" to GeneralActivity::class.java),
            R.id.colorsLayout to ("Colors" to ColorsActivity::class.java),
            R.id.hapticsLayout to ("Haptics" to HapticsActivity::class.java),
            R.id.presetsLayout to ("Presets" to PresetsActivity::class.java),
            R.id.infoLayout to ("Info" to InfoActivity::class.java)
        ).forEach { (id, screen) ->
            val row = findViewById<View>(id)
            // Every row includes the same item layout, so the title is looked up inside the row,
            // not the activity.
            row.findViewById<TextView>(R.id.menu_item_title).text = screen.first
            row.setOnClickListener { startActivity(Intent(this, screen.second)) }
        }
    }
}
