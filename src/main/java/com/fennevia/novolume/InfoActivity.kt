package com.fennevia.novolume

import android.app.Dialog
import android.content.Intent
import android.graphics.Color
import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import com.google.firebase.firestore.FirebaseFirestore

class InfoActivity : AppCompatActivity() {

    private lateinit var firestore: FirebaseFirestore

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_info)
        firestore = FirebaseFirestore.getInstance()

        val toolbar: Toolbar = findViewById(R.id.toolbar)
        setSupportActionBar(toolbar)
        supportActionBar?.setDisplayShowTitleEnabled(false)

        val toolbarTitle: TextView = toolbar.findViewById(R.id.toolbarTitle)
        toolbarTitle.text = "Info"

        val backButton: View = toolbar.findViewById(R.id.toolbarBackAction)
        backButton.setOnClickListener {
            onBackPressed()
        }

        // Find the card-based menu items
        val creditsLayout = findViewById<View>(R.id.creditsLayout)
        val discordLayout = findViewById<View>(R.id.discordLayout)
        val knownIssuesLayout = findViewById<View>(R.id.knownIssuesLayout)

        // Set their titles
        setupMenuItem(creditsLayout, "Birchwood Team")
        setupMenuItem(discordLayout, "Discord")
        setupMenuItem(knownIssuesLayout, "Current Issues")

        // Set click listeners for the menu items
        creditsLayout.setOnClickListener { showCreditsPopup() }
        discordLayout.setOnClickListener { showDiscordPopup() }
        knownIssuesLayout.setOnClickListener { showKnownIssuesPopup() }

        applyRowStyling()
    }

    private fun setupMenuItem(view: View, title: String) {
        val menuItemTitle = view.findViewById<TextView>(R.id.menu_item_title)
        menuItemTitle.text = title
        view.findViewById<View>(R.id.menu_item_arrow).visibility = View.VISIBLE
        view.findViewById<View>(R.id.menu_item_switch).visibility = View.GONE
        view.findViewById<View>(R.id.menu_item_slider).visibility = View.GONE
        view.findViewById<View>(R.id.menu_item_color_preview).visibility = View.GONE
    }

    private fun applyRowStyling() {
        // Apply styling to the main container only.
        val infoBlock = findViewById<LinearLayout>(R.id.info_block)

        styleSection(infoBlock)
    }

    private fun styleSection(container: LinearLayout) {
        container.background = null
        container.setPadding(0, 0, 0, 0)

        // All visible rows in the container (LinearLayouts with a non-zero id)
        val visibleRows = (0 until container.childCount)
            .map { container.getChildAt(it) }
            .filter { it is LinearLayout && it.id != 0 && it.visibility == View.VISIBLE }

        if (visibleRows.isEmpty()) return

        // The rounded background shapes depend on the row count: one row gets the single shape,
        // and two or more get top, middle and bottom. With two rows, the middle loop does not run.
        if (visibleRows.size == 1) {
            // Only one row, give it the 'single' shape
            visibleRows.first().setBackgroundResource(R.drawable.list_item_single)
        } else if (visibleRows.size > 1) {
            // Multiple rows, apply top, middle, and bottom shapes.
            visibleRows.first().setBackgroundResource(R.drawable.list_item_top)
            visibleRows.last().setBackgroundResource(R.drawable.list_item_bottom)
            for (i in 1 until visibleRows.size - 1) {
                visibleRows[i].setBackgroundResource(R.drawable.list_item_middle)
            }
        }

        // Separators
        // First, remove any old separators to avoid duplicates
        (0 until container.childCount)
            .map { container.getChildAt(it) }
            .filter { it.tag == "separator" }
            .forEach { container.removeView(it) }

        // Add new separators between the visible rows
        for (i in 0 until visibleRows.size - 1) {
            // Each separator is 2dp high and inset 24dp on both sides, converted with the display
            // density. At a density of 3.0, that gives 6px high with 72px margins.
            val separator = View(this).apply {
                layoutParams = LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    (2 * resources.displayMetrics.density).toInt()
                ).apply {
                    // Indent from both sides
                    marginStart = (24 * resources.displayMetrics.density).toInt()
                    marginEnd = (24 * resources.displayMetrics.density).toInt()
                }
                setBackgroundColor(Color.BLACK)
                tag = "separator"
            }
            val anchor = visibleRows[i]
            // The index is looked up again on every pass, because each earlier insertion shifts
            // the indices of the rows after it.
            val anchorIndex = container.indexOfChild(anchor)
            if (anchorIndex != -1) {
                // The separator is inserted directly after its row, so n visible rows receive n-1
                // separators, and none follows the last row.
                container.addView(separator, anchorIndex + 1)
            }
        }
    }

    private fun showCreditsPopup() {
        val popupView = LayoutInflater.from(this).inflate(R.layout.dialog_credits, null)
        // A bare Dialog is used with a transparent window background, so the inflated layout
        // supplies its own visible shape.
        val dialog = Dialog(this)
        dialog.setContentView(popupView)
        dialog.window?.setBackgroundDrawableResource(android.R.color.transparent)
        // setLayout is called after show() because the dialog window is sized when it is shown,
        // and a width set earlier would be overridden. The dialog takes 80% of the screen width.
        dialog.show()
        dialog.window?.setLayout((resources.displayMetrics.widthPixels * 0.8).toInt(), LinearLayout.LayoutParams.WRAP_CONTENT)
        val closeButton = popupView.findViewById<Button>(R.id.closeButton)
        closeButton.setOnClickListener { dialog.dismiss() }
    }

    private fun showDiscordPopup() {
        val popupView = LayoutInflater.from(this).inflate(R.layout.dialog_discord, null)
        val dialog = Dialog(this)
        dialog.setContentView(popupView)
        dialog.window?.setBackgroundDrawableResource(android.R.color.transparent)
        dialog.show()
        dialog.window?.setLayout((resources.displayMetrics.widthPixels * 0.8).toInt(), LinearLayout.LayoutParams.WRAP_CONTENT)
        val officialServerButton = popupView.findViewById<Button>(R.id.officialServerButton)
        val nothingServerButton = popupView.findViewById<Button>(R.id.nothingServerButton)
        val closeButton = popupView.findViewById<Button>(R.id.closeButton)

        officialServerButton.setOnClickListener {
            startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("https://discord.gg/exampleinvite")))
            dialog.dismiss()
        }
        nothingServerButton.setOnClickListener {
            startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("https://canary.discord.com/channels/000000000000000000/000000000000000000")))
            dialog.dismiss()
        }
        closeButton.setOnClickListener { dialog.dismiss() }
    }

    private fun showKnownIssuesPopup() {
        val popupView = LayoutInflater.from(this).inflate(R.layout.dialog_known_issues, null)
        val dialog = Dialog(this)
        dialog.setContentView(popupView)
        // Unlike the other popups, this dialog is shown at the end of the method, after the
        // Firestore request has been started. The progress bar is visible until a listener fires.
        dialog.window?.setBackgroundDrawableResource(android.R.color.transparent)

        // Find views
        val closeButton = popupView.findViewById<Button>(R.id.closeButton)
        val issuesTextView = popupView.findViewById<TextView>(R.id.knownIssuesText)
        val progressBar = popupView.findViewById<ProgressBar>(R.id.knownIssuesProgressBar)

        closeButton.setOnClickListener { dialog.dismiss() }

        // Show progress bar and hide text view
        progressBar.visibility = View.VISIBLE
        issuesTextView.visibility = View.GONE

        // Fetch data
        firestore.collection("app_info").document("known_issues")
            .get()
            .addOnSuccessListener { document ->
                // Hide progress bar and show text view
                progressBar.visibility = View.GONE
                issuesTextView.visibility = View.VISIBLE

                // A document that is absent or does not exist is treated as "no issues" rather
                // than as an error.
                if (document != null && document.exists()) {
                    val issuesText = document.getString("text")
                    // A small trick to fix display for literal "\n" from database
                    val formattedText = issuesText?.replace("\\n", "\n")
                    issuesTextView.text = formattedText ?: "Could not load issues."
                } else {
                    issuesTextView.text = "No known issues reported."
                }
            }
            .addOnFailureListener { exception ->
                progressBar.visibility = View.GONE
                issuesTextView.visibility = View.VISIBLE
                // On a failed fetch, the text shows a connection hint plus a fixed built-in issue
                // note, and a toast shows the exception message.
                issuesTextView.text = "Could not fetch known issues. Please check your connection.\n\n" +
                            "While taking a screeenshot on Android 16 the wheel will appear. " +
                            "You can take a second screenshot right after which will work properly."
                Toast.makeText(this, "Error: ${exception.message}", Toast.LENGTH_SHORT).show()
            }

        dialog.show()
        dialog.window?.setLayout((resources.displayMetrics.widthPixels * 0.8).toInt(), LinearLayout.LayoutParams.WRAP_CONTENT)
    }
}
