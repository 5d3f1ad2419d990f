package com.fennevia.novolume

import android.os.Bundle
import android.util.Log
import android.view.View
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.firebase.firestore.FirebaseFirestore
import kotlinx.coroutines.launch
import kotlinx.coroutines.tasks.await
import org.json.JSONObject

/**
 * Lists the public presets and the approved moderated ones; Apply hands the chosen preset's JSON
 * back to PresetsActivity through PresetTransfer.
 */
class CommunityPresetsActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_community_presets)

        val toolbar = findViewById<Toolbar>(R.id.toolbar)
        setSupportActionBar(toolbar)
        supportActionBar?.setDisplayShowTitleEnabled(false)
        toolbar.findViewById<TextView>(R.id.toolbarTitle).text = "Community Presets"
        toolbar.findViewById<View>(R.id.toolbarBackAction).setOnClickListener { onBackPressed() }

        val noPresetsText = findViewById<TextView>(R.id.noCommunityPresetsText)
        // Apply stores the JSON in PresetTransfer before finishing with RESULT_OK; the caller
        // reads it from there, not from the result Intent.
        val adapter = CommunityPresetAdapter(mutableListOf()) { presetJson ->
            PresetTransfer.presetJson = presetJson
            setResult(RESULT_OK)
            finish()
        }
        findViewById<RecyclerView>(R.id.communityPresetsRecyclerView).also {
            it.layoutManager = GridLayoutManager(this, 2)
            it.adapter = adapter
        }

        val firestore = FirebaseFirestore.getInstance()
        lifecycleScope.launch {
            try {
                // The two queries run one after the other. If either fails, nothing is added,
                // because addData runs only after both succeed.
                val publicDocs = firestore.collection("presets").get().await().documents
                // Moderated presets appear only when "isApproved" is exactly true. Documents
                // without the field are left out.
                val approvedDocs = firestore.collection("moderated_presets").whereEqualTo("isApproved", true).get().await().documents
                // Public presets come first, then approved ones. Documents whose data is null are
                // skipped rather than shown empty.
                adapter.addData((publicDocs + approvedDocs).mapNotNull { document -> document.data?.let { JSONObject(it).toString() } })
            } catch (e: Exception) {
                Log.e("CommunityPresetsActivity", "Failed to load community presets", e)
                Toast.makeText(this@CommunityPresetsActivity, "Failed to load community presets.", Toast.LENGTH_SHORT).show()
            }
            // Runs after success and after failure, so a failed load also shows the empty text.
            noPresetsText.visibility = if (adapter.itemCount == 0) View.VISIBLE else View.GONE
        }
    }
}
