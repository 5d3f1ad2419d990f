package com.fennevia.novolume

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.util.Base64
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import org.json.JSONObject

/**
 * Shows presets given as raw JSON strings; apply sends back the whole unchanged string.
 */
class CommunityPresetAdapter(
    // Mutable so new presets can be appended
    private val presets: MutableList<String>,
    private val onApplyClicked: (String) -> Unit
) : RecyclerView.Adapter<CommunityPresetAdapter.PresetViewHolder>() {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): PresetViewHolder {
        val view = LayoutInflater.from(parent.context)
            .inflate(R.layout.community_preset_grid_item, parent, false)
        return PresetViewHolder(view)
    }

    override fun onBindViewHolder(holder: PresetViewHolder, position: Int) {
        holder.bind(presets[position])
    }

    override fun getItemCount(): Int = presets.size

    /**
     * Appends only presets whose "name" is absent from the current list and not repeated in this
     * batch; the first of duplicate names wins. Items that are not JSON or lack "name" are
     * dropped. Example: existing [A], incoming [B, A, B, C] adds [B, C].
     */
    fun addData(newPresets: List<String>) {
        // Existing entries that cannot be parsed give no name, so they never block new items.
        val existingNames = presets.mapNotNull {
            try {
                JSONObject(it).getString("name")
            } catch (e: Exception) {
                null
            }
        }.toSet()
        val uniqueNewPresets = mutableListOf<String>()
        val seenNames = mutableSetOf<String>()
        for (item in newPresets) {
            try {
                val name = JSONObject(item).getString("name")
                if (!existingNames.contains(name) && !seenNames.contains(name)) {
                    uniqueNewPresets.add(item)
                    seenNames.add(name)
                }
            } catch (e: Exception) {
                // skip malformed items
            }
        }
        if (uniqueNewPresets.isNotEmpty()) {
            val insertStart = presets.size
            presets.addAll(uniqueNewPresets)
            // Only the appended range is announced, so rows already on screen are not rebound.
            notifyItemRangeInserted(insertStart, uniqueNewPresets.size)
        }
    }

    /**
     * Replaces the list without deduplication, unlike addData.
     */
    fun setData(newPresets: List<String>) {
        presets.clear()
        presets.addAll(newPresets)
        notifyDataSetChanged()
    }

    inner class PresetViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        private val previewImage: ImageView = itemView.findViewById(R.id.presetPreviewImage)
        private val nameText: TextView = itemView.findViewById(R.id.presetNameText)
        private val applyButton: Button = itemView.findViewById(R.id.applyPresetButton)
        private val deleteButton: Button = itemView.findViewById(R.id.deletePresetButton)

        fun bind(presetJsonString: String) {
            try {
                val presetJson = JSONObject(presetJsonString)
                val name = presetJson.getString("name")
                // Uses "screenshot", falling back to "preview"; if both are missing the result is
                // an empty string.
                val screenshot = presetJson.optString("screenshot", presetJson.optString("preview")) 

                nameText.text = name
                // Holders are reused, so when decoding fails the image from an earlier preset
                // bound here stays visible.
                val bitmap = base64ToBitmap(screenshot)
                if (bitmap != null) {
                    previewImage.setImageBitmap(bitmap)
                }

                // Delete button is not used for public presets
                deleteButton.visibility = View.GONE

                applyButton.setOnClickListener {
                    onApplyClicked(presetJsonString)
                }

            } catch (e: Exception) {
                // Malformed preset JSON is ignored, and nothing of a preset bound here before stays
                nameText.text = ""
                previewImage.setImageDrawable(null)
                applyButton.setOnClickListener(null)
            }
        }

        private fun base64ToBitmap(base64String: String): Bitmap? {
            return try {
                // Only IllegalArgumentException from bad Base64 is caught; decodeByteArray returns
                // null, not throwing, for bytes that are not an image.
                val decodedBytes = Base64.decode(base64String, Base64.DEFAULT)
                BitmapFactory.decodeByteArray(decodedBytes, 0, decodedBytes.size)
            } catch (e: IllegalArgumentException) {
                null
            }
        }
    }
}
