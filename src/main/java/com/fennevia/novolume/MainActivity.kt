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
        // The setting keys a preset carries, by type; MainPresets writes and restores exactly these.
        val ALL_SETTINGS_KEYS_INT = listOf(
            "overlay_position", "overlay_size_progress", "volume_number_size_progress", "wheel_numbers_size_progress",
            "dial_shadow_radius_progress", "dial_internal_shadow_width_progress", "volume_sensitivity_progress",
            "dial_outline_thickness_progress"
        )
        val ALL_SETTINGS_KEYS_BOOL = listOf(
            "haptics_enabled", "dial_internal_shadow_enabled", "volume_steps_enabled", "move_to_right", "invert_scrolling",
            "volume_number_stroke_enabled", "sync_shadow_color", "sync_shadow_with_background", "dial_outline_enabled"
        )
        val ALL_SETTINGS_KEYS_STRING = listOf("volume_number_font", "wheel_numbers_font")
        val ALL_SETTINGS_KEYS_LONG = listOf("light_haptic_duration", "strong_haptic_duration", "boundary_haptic_duration", "tapping_haptic_duration")
        val ALL_SETTINGS_KEYS_FLOAT = listOf("volume_number_stroke_width")
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)

        val toolbar = findViewById<Toolbar>(R.id.toolbar)
        setSupportActionBar(toolbar)
        supportActionBar?.setDisplayShowTitleEnabled(false)
        toolbar.findViewById<TextView>(R.id.toolbarTitle).text = "Volume Dial"
        toolbar.findViewById<View>(R.id.toolbarBackAction).visibility = View.GONE

        findViewById<RecyclerView>(R.id.designCarousel).apply {
            layoutManager = LinearLayoutManager(this@MainActivity, LinearLayoutManager.HORIZONTAL, false)
            adapter = ImageCarouselAdapter(listOf(R.drawable.novol2, R.drawable.novol3, R.drawable.novol4, R.drawable.novol5, R.drawable.novol6))
        }

        listOf(
            R.id.generalLayout to ("General" to GeneralActivity::class.java),
            R.id.colorsLayout to ("Colors" to ColorsActivity::class.java),
            R.id.hapticsLayout to ("Haptics" to HapticsActivity::class.java),
            R.id.presetsLayout to ("Presets" to PresetsActivity::class.java),
            R.id.infoLayout to ("Info" to InfoActivity::class.java)
        ).forEach { (id, screen) ->
            val row = findViewById<View>(id)
            row.findViewById<TextView>(R.id.menu_item_title).text = screen.first
            row.setOnClickListener { startActivity(Intent(this, screen.second)) }
        }
    }
}
