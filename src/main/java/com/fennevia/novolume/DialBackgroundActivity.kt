package com.fennevia.novolume

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.graphics.Color
import android.graphics.Typeface
import android.net.Uri
import android.os.Bundle
import android.provider.OpenableColumns
import android.util.Log
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.webkit.MimeTypeMap
import android.widget.FrameLayout
import android.widget.ImageButton
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.core.content.edit
import androidx.core.content.res.ResourcesCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import java.io.File
import java.io.FileOutputStream
import java.io.InputStream
import kotlin.io.copyTo
import kotlin.io.use
import kotlin.math.max
import kotlin.math.min
import pl.droidsonroids.gif.GifDrawable

class DialBackgroundActivity : AppCompatActivity(),
    SharedPreferences.OnSharedPreferenceChangeListener,
    ImageHistoryAdapter.OnHistoryItemSelectedListener,
    ImageHistoryAdapter.OnHistoryItemLongPressListener {

    private lateinit var prefs: SharedPreferences
    private lateinit var serviceLink: MainServiceLink

    // --- Preview Views ---
    private lateinit var dialWrapper: FrameLayout
    private lateinit var previewVolumeDial: VolumeDialView
    private lateinit var previewVolumeNumber: StrokedTextView

    // --- Menu Item Views ---
    private lateinit var setImageLayout: View
    private lateinit var setGifLayout: View
    private lateinit var setVideoLayout: View
    private lateinit var removeImageLayout: View
    private lateinit var backgroundOptionsBlock: LinearLayout

    // --- History Views ---
    private lateinit var historyBlock: LinearLayout
    private lateinit var imageHistoryCarousel: RecyclerView
    private lateinit var historyLayoutManager: LinearLayoutManager
    private lateinit var imageHistoryAdapter: ImageHistoryAdapter
    private lateinit var historyLeftArrow: ImageButton
    private lateinit var historyRightArrow: ImageButton

    // --- Activity Result Launchers ---
    private lateinit var imagePickerLauncher: ActivityResultLauncher<String>
    private lateinit var gifPickerLauncher: ActivityResultLauncher<String> // For GIF Picking
    private lateinit var imageCropperLauncher: ActivityResultLauncher<Intent>
    private lateinit var gifCropperLauncher: ActivityResultLauncher<Intent> // For GIF Cropping
    private lateinit var videoProcessorLauncher: ActivityResultLauncher<Intent>
    private lateinit var videoPickerLauncher: ActivityResultLauncher<String>

    // Key for storing hidden background file paths
    private val PREF_HIDDEN_HISTORY_FILES = "hidden_history_files"

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_dial_background)

        prefs = getSharedPreferences("AppPrefs", Context.MODE_PRIVATE)
        // The listener is registered before the views are set up. A preference change during
        // onCreate would reach lateinit fields that are not yet set.
        prefs.registerOnSharedPreferenceChangeListener(this)
        serviceLink = MainServiceLink(this)

        setupToolbar()
        initializeViews()
        setupLaunchers() // Setup all launchers
        setupListeners() // Setup listeners for Set/Remove buttons
        updatePreviewVisuals()
        applyRowStyling()

        // Load history
        loadHistoryCarousel()
        setupHistoryListeners()
    }

    private fun setupToolbar() {
        val toolbar = findViewById<Toolbar>(R.id.toolbar)
        setSupportActionBar(toolbar)
        supportActionBar?.setDisplayShowTitleEnabled(false)
        toolbar.findViewById<TextView>(R.id.toolbarTitle).text = "Dial Background"
        toolbar.findViewById<View>(R.id.toolbarBackAction).setOnClickListener { onBackPressedDispatcher.onBackPressed() }
    }

    private fun initializeViews() {
        previewVolumeDial = findViewById(R.id.previewVolumeDial)
        previewVolumeNumber = findViewById(R.id.previewVolumeNumber)
        dialWrapper = findViewById(R.id.dialWrapper)

        setImageLayout = findViewById(R.id.setImageLayout)
        setGifLayout = findViewById(R.id.setGifLayout)
        setVideoLayout = findViewById(R.id.setVideoLayout)
        removeImageLayout = findViewById(R.id.removeImageLayout)
        backgroundOptionsBlock = findViewById(R.id.background_options_block)

        // History Init
        historyBlock = findViewById(R.id.history_block)
        imageHistoryCarousel = findViewById(R.id.imageHistoryCarousel)
        historyLeftArrow = findViewById(R.id.historyLeftArrow)
        historyRightArrow = findViewById(R.id.historyRightArrow)

        // --- Setup menu items ---
        setupMenuItem(setImageLayout, "Set Image")
        setupMenuItem(setGifLayout, "Set Animated GIF")
        setupMenuItem(setVideoLayout, "Set Video Background")
        setupMenuItem(removeImageLayout, "Remove Background")

        previewVolumeDial.setInteractionAllowed(false)

        // History Adapter/LayoutManager Init
        historyLayoutManager = LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false)
        imageHistoryAdapter = ImageHistoryAdapter(
            this,
            mutableListOf(),
            this,
            this
        )
        imageHistoryCarousel.layoutManager = historyLayoutManager
        imageHistoryCarousel.adapter = imageHistoryAdapter
        imageHistoryCarousel.setHasFixedSize(true) // Optimization
    }

    // --- History Loading Logic ---
    private fun loadHistoryCarousel() {
        val historyFiles = mutableListOf<File>()
        // The stored set is only read and never changed here. Writers copy it with toMutableSet
        // before they edit it.
        val hiddenPaths = prefs.getStringSet(PREF_HIDDEN_HISTORY_FILES, emptySet()) ?: emptySet() // Get hidden paths
        Log.d("DialBackgroundActivity", "Loading history, hidden files: $hiddenPaths")

        try {
            filesDir?.listFiles()?.forEach { file ->
                // Check if the file starts with our expected prefix, is valid and is not hidden
                if (file.isFile && file.exists() && file.name.startsWith("dial_background_") &&
                    !hiddenPaths.contains(file.absolutePath)) {
                    val extension = file.extension.lowercase()
                    if (extension in listOf("png", "jpg", "jpeg", "webp", "gif")) {
                        historyFiles.add(file)
                    }
                } else if (hiddenPaths.contains(file.absolutePath)) {
                    Log.v("DialBackgroundActivity", "Skipping hidden history file: ${file.absolutePath}")
                }
            }

            // Sort by modification date, newest first
            historyFiles.sortByDescending { it.lastModified() }

            val filePaths = historyFiles.map { it.absolutePath }
            imageHistoryAdapter.updateData(filePaths)

            // Show/hide history block based on whether there are items
            historyBlock.visibility = if (filePaths.isEmpty()) View.GONE else View.VISIBLE
            applyRowStyling() // Update styling as visibility might change

            // The post call delays the arrow check until after the carousel has laid out its new
            // data. Before that, canScrollHorizontally would report the old content.
            imageHistoryCarousel.post { updateHistoryArrowVisibility() }

            // Highlight current background if it's in the list
            val currentImagePath = prefs.getString("dial_background_image_path", null)
            val currentFullGifPath = prefs.getString("dial_background_full_gif_path", null)
            // The full GIF path takes priority over the image path. The plain gif_path key is
            // never read here, so it cannot select an item.
            val activePath = currentFullGifPath ?: currentImagePath

            // Only set selected if the active path is currently VISIBLE in the list
            val selectedPath = if (activePath != null && filePaths.contains(activePath)) activePath else null
            imageHistoryAdapter.setSelectedItem(selectedPath)

            // The stored background keys are only cleared when the active file is gone from disk.
            // A file that exists but is hidden just stays unselected.
            if (activePath != null && selectedPath == null) {
                Log.w("DialBackgroundActivity", "Active background path '$activePath' not found in visible history, deselecting.")
                // Clear the background preferences if the active file no longer exists
                if (!File(activePath).exists()) {
                    prefs.edit {
                        remove("dial_background_image_path")
                        remove("dial_background_gif_path")
                        remove("dial_background_full_gif_path")
                    }
                    Log.w("DialBackgroundActivity", "Removed preference for non-existent file: $activePath")
                }
            }

        } catch (e: Exception) {
            Log.e("DialBackgroundActivity", "Error scanning for history files", e)
            historyBlock.visibility = View.GONE // Hide block on error
            applyRowStyling()
        }
    }

    // --- History Adapter Interface Implementations ---

    // Called when a history item is CLICKED/SELECTED
    override fun onHistoryItemSelected(filePath: String) {
        Log.d("DialBackgroundActivity", "History item selected: $filePath")
        val file = File(filePath)
        if (!file.exists()) {
            Log.w("DialBackgroundActivity", "Selected history file does not exist: $filePath. Reloading history.")
            Toast.makeText(this, "Selected background file not found.", Toast.LENGTH_SHORT).show()
            loadHistoryCarousel() // Reload to refresh the history
            return
        }

        val extension = file.extension.lowercase()
        // All three background keys are cleared before one is written, so only one background key
        // is ever set after a selection. GIFs are stored under the full GIF key and every other
        // file under the image key.
        prefs.edit().apply {
            // Clear all potential previous paths first
            remove("dial_background_image_path")
            remove("dial_background_gif_path")
            remove("dial_background_full_gif_path")

            // GIFs go to the full GIF path, everything else to the image path
            if (extension == "gif") {
                putString("dial_background_full_gif_path", filePath)
            } else {
                putString("dial_background_image_path", filePath)
            }

            // The preview and the service are not updated here. The write fires
            // onSharedPreferenceChanged, which refreshes the preview and notifies the service.
            apply()
        }
        Toast.makeText(this, "Background updated from history", Toast.LENGTH_SHORT).show()
        // SharedPreferenceChangeListener will handle the update on previewDial and notify service
    }

    // Called when a history item is LONG PRESSED
    override fun onHistoryItemLongPressed(filePath: String) {
        Log.d("DialBackgroundActivity", "History item long pressed: $filePath")
        val fileName = File(filePath).name
        AlertDialog.Builder(this)
            .setTitle("Remove From History")
            .setMessage("Remove '$fileName' from history?\n\nThe file will NOT be deleted from your device.")
            .setPositiveButton("Remove") { _, _ ->
                removeHistoryItem(filePath)
            }
            .setNegativeButton("Cancel", null)
            .show()
    }

    // Hides the item from history without deleting the file
    private fun removeHistoryItem(filePath: String) {
        Log.d("DialBackgroundActivity", "Removing history item (not deleting file): $filePath")

        // Add the file path to the hidden preference set
        val currentHiddenPaths = prefs.getStringSet(PREF_HIDDEN_HISTORY_FILES, mutableSetOf())?.toMutableSet() ?: mutableSetOf()
        // Preferences are only written when the path was newly added, so removing a path a second
        // time causes no write and no listener callback.
        if (currentHiddenPaths.add(filePath)) { // Add returns true if the element wasn't already present
            prefs.edit {
                putStringSet(PREF_HIDDEN_HISTORY_FILES, currentHiddenPaths)
            }
            Log.d("DialBackgroundActivity", "Added $filePath to hidden history files.")
        } else {
            Log.d("DialBackgroundActivity", "$filePath was already in hidden history files.")
        }

        // Update UI by removing the item visually
        imageHistoryAdapter.removeItem(filePath)
        imageHistoryCarousel.post { updateHistoryArrowVisibility() }

        // Hide history block if empty
        historyBlock.visibility = if (imageHistoryAdapter.itemCount > 0) View.VISIBLE else View.GONE
        applyRowStyling()

        // Check if current background WAS this file and clear if necessary
        val currentImagePath = prefs.getString("dial_background_image_path", null)
        val currentGifPath = prefs.getString("dial_background_gif_path", null)
        val currentFullGifPath = prefs.getString("dial_background_full_gif_path", null)
        // When the hidden file was the active background, all three keys are cleared. The listener
        // then drops the background from the preview and the service.
        if (filePath == currentImagePath || filePath == currentGifPath || filePath == currentFullGifPath) {
            Log.d("DialBackgroundActivity", "Removed item was the active background. Clearing active background preference.")
            prefs.edit {
                remove("dial_background_image_path")
                remove("dial_background_gif_path")
                remove("dial_background_full_gif_path")
            }
            // SharedPreferenceChangeListener will handle the update on previewDial and notify service
        }
        Toast.makeText(this, "Background removed from history", Toast.LENGTH_SHORT).show()
    }

    private fun setupMenuItem(itemView: View, title: String) {
        itemView.findViewById<TextView>(R.id.menu_item_title).text = title
        itemView.findViewById<View>(R.id.menu_item_arrow).visibility = View.GONE // Always hide arrow
        itemView.findViewById<View>(R.id.menu_item_switch).visibility = View.GONE
        itemView.findViewById<View>(R.id.menu_item_color_preview).visibility = View.GONE
        itemView.findViewById<View>(R.id.menu_item_slider).visibility = View.GONE
        itemView.findViewById<View>(R.id.menu_item_subtitle).visibility = View.GONE
    }

    private fun applyRowStyling() {
        // Apply styling to options block
        styleSection(backgroundOptionsBlock)
        // History block styling/visibility handled in loadHistoryCarousel
        updateRemoveButtonVisibility() // Handles visibility of the remove button
    }

    private fun styleSection(container: LinearLayout) {
        container.background = null
        container.setPadding(0, 0, 0, 0)

        // Get only the menu item layouts within this container
        val visibleChildren = (0 until container.childCount)
            .mapNotNull { container.getChildAt(it) as? LinearLayout } // Basic check
            .filter { it.id != 0 && it.visibility == View.VISIBLE } // Consider only visible items with IDs

        if (visibleChildren.isEmpty()) return

        // A lone visible row gets the single-item background. Otherwise the first row gets the top
        // background, the last gets the bottom one, and any rows between get the middle one.
        if (visibleChildren.size == 1) {
            visibleChildren.first().setBackgroundResource(R.drawable.list_item_single)
        } else {
            visibleChildren.first().setBackgroundResource(R.drawable.list_item_top)
            visibleChildren.last().setBackgroundResource(R.drawable.list_item_bottom)
            visibleChildren.drop(1).dropLast(1).forEach {
                it.setBackgroundResource(R.drawable.list_item_middle)
            }
        }

        // Old separators are removed, then new ones added
        val separatorsToRemove = (0 until container.childCount).map { container.getChildAt(it) }
            .filter { it.tag == "separator" }
        separatorsToRemove.forEach { container.removeView(it) }

        // Separators are 2dp high with 24dp side margins, scaled by screen density; at density 3.0
        // that is 6px high with 72px margins.
        val heightInDp = 2
        val subtleSeparatorColor = Color.BLACK
        val horizontalMarginDp = 24

        // One separator goes after each visible row except the last, so three visible rows get two
        // separators. Rows that are hidden get no separator of their own.
        for (i in 0 until visibleChildren.size - 1) {
            val separator = View(this).apply {
                layoutParams = LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    (heightInDp * resources.displayMetrics.density).toInt()
                ).apply {
                    val marginPx = (horizontalMarginDp * resources.displayMetrics.density).toInt()
                    marginStart = marginPx
                    marginEnd = marginPx
                }
                setBackgroundColor(subtleSeparatorColor)
                tag = "separator"
            }
            // The index is looked up again for each row because every separator added before it
            // has shifted the child positions by one.
            val indexOfElement = container.indexOfChild(visibleChildren[i])
            if (indexOfElement != -1) { // Ensure element is still in hierarchy
                container.addView(separator, indexOfElement + 1)
            }
        }
    }

    private fun setupLaunchers() {
        imagePickerLauncher = registerForActivityResult(
            ActivityResultContracts.GetContent()
        ) { uri ->
            handleSelectedContent(uri, isGifOnly = false)
        }

        gifPickerLauncher = registerForActivityResult(
            ActivityResultContracts.GetContent()
        ) { uri ->
            handleSelectedContent(uri, isGifOnly = true)
        }

        videoPickerLauncher = registerForActivityResult(
            ActivityResultContracts.GetContent()
        ) { uri ->
            uri?.let {
                val mimeType = getMimeType(it)
                Log.d("DialBackgroundActivity", "Video Picker: URI=$it, MimeType=$mimeType")
                // Only video MIME types are passed to CropVideoActivity. A null type is treated as
                // not a video.
                if (mimeType?.startsWith("video/") == true) {
                    val intent = Intent(this, CropVideoActivity::class.java)
                    intent.data = it
                    // The read grant lets the cropping activity open the picked content URI, which
                    // this activity was given access to.
                    intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                    videoProcessorLauncher.launch(intent)
                } else {
                    Toast.makeText(this, "Please select a video file.", Toast.LENGTH_SHORT).show()
                }
            }
        }

        imageCropperLauncher = registerForActivityResult(
            ActivityResultContracts.StartActivityForResult()
        ) { result ->
            if (result.resultCode == Activity.RESULT_OK) {
                val croppedImagePath = result.data?.getStringExtra("imagePath")
                croppedImagePath?.let {
                    // When setting a static image, ensure it's not marked as hidden
                    val hiddenPaths = prefs.getStringSet(PREF_HIDDEN_HISTORY_FILES, mutableSetOf())?.toMutableSet() ?: mutableSetOf()
                    // A newly cropped file could have the same path as one hidden earlier. It is
                    // taken out of the hidden set so the file appears in history again.
                    if (hiddenPaths.remove(it)) { // If it was hidden, remove it from hidden set
                        prefs.edit { putStringSet(PREF_HIDDEN_HISTORY_FILES, hiddenPaths) }
                        Log.d("DialBackgroundActivity", "Re-added image $it was previously hidden. Unhiding.")
                    }

                    // The static image key is set and both GIF keys are removed, so the image wins
                    // over any earlier animated background.
                    prefs.edit {
                        putString("dial_background_image_path", it)
                        remove("dial_background_gif_path")
                        remove("dial_background_full_gif_path")
                    }
                    Toast.makeText(this, "Static background updated", Toast.LENGTH_SHORT).show()
                    loadHistoryCarousel() // Reload to show new/unhidden in history
                } ?: run {
                    Log.e("DialBackgroundActivity", "CropImageActivity returned OK but imagePath was null")
                    Toast.makeText(this, "Failed to set background", Toast.LENGTH_SHORT).show()
                }
            } else {
                Log.d("DialBackgroundActivity", "Image cropping cancelled or failed.")
            }
        }

        gifCropperLauncher = registerForActivityResult(
            ActivityResultContracts.StartActivityForResult()
        ) { result ->
            if (result.resultCode == Activity.RESULT_OK) {
                val croppedGifPath = result.data?.getStringExtra("gifPath")
                croppedGifPath?.let {
                    // When setting a GIF, ensure it's not marked as hidden
                    val hiddenPaths = prefs.getStringSet(PREF_HIDDEN_HISTORY_FILES, mutableSetOf())?.toMutableSet() ?: mutableSetOf()
                    if (hiddenPaths.remove(it)) { // If it was hidden, remove it from hidden set
                        prefs.edit { putStringSet(PREF_HIDDEN_HISTORY_FILES, hiddenPaths) }
                        Log.d("DialBackgroundActivity", "Re-added GIF $it was previously hidden. Unhiding.")
                    }

                    // The full GIF key is set and both the image key and the gif key are cleared.
                    prefs.edit {
                        putString("dial_background_full_gif_path", it)
                        remove("dial_background_gif_path")
                        remove("dial_background_image_path")
                    }
                    Toast.makeText(this, "Animated background updated", Toast.LENGTH_SHORT).show()
                    loadHistoryCarousel() // Reload to show new/unhidden in history
                } ?: run {
                    Log.e("DialBackgroundActivity", "CropVideoActivity returned OK but gifPath was null")
                    Toast.makeText(this, "Failed to set background", Toast.LENGTH_SHORT).show()
                }
            } else {
                Log.d("DialBackgroundActivity", "GIF cropping cancelled or failed.")
            }
        }

        videoProcessorLauncher = registerForActivityResult(
            ActivityResultContracts.StartActivityForResult()
        ) { result ->
            if (result.resultCode == Activity.RESULT_OK) {
                val gifPath = result.data?.getStringExtra("gifPath")
                gifPath?.let {
                    // When setting a GIF from video, ensure it's not marked as hidden
                    val hiddenPaths = prefs.getStringSet(PREF_HIDDEN_HISTORY_FILES, mutableSetOf())?.toMutableSet() ?: mutableSetOf()
                    if (hiddenPaths.remove(it)) { // If it was hidden, remove it from hidden set
                        prefs.edit { putStringSet(PREF_HIDDEN_HISTORY_FILES, hiddenPaths) }
                        Log.d("DialBackgroundActivity", "Re-added GIF from video $it was previously hidden. Unhiding.")
                    }

                    // A processed video comes back as a GIF path and is stored the same way as a
                    // cropped GIF.
                    prefs.edit {
                        putString("dial_background_full_gif_path", it)
                        remove("dial_background_gif_path")
                        remove("dial_background_image_path")
                    }
                    Toast.makeText(this, "Video background updated", Toast.LENGTH_SHORT).show()
                    loadHistoryCarousel() // Reload to show new/unhidden in history
                } ?: run {
                    Log.e("DialBackgroundActivity", "CropVideoActivity returned OK but gifPath was null (from video input)")
                    Toast.makeText(this, "Failed to set video background", Toast.LENGTH_SHORT).show()
                }
            } else {
                Log.d("DialBackgroundActivity", "Video processing cancelled or failed.")
            }
        }
    }

    private fun handleSelectedContent(uri: Uri?, isGifOnly: Boolean) {
        uri?.let {
            val mimeType = getMimeType(it)
            Log.d("DialBackgroundActivity", "Selected Content: URI=$it, MimeType=$mimeType, IsGifOnly=$isGifOnly")
            // Without a MIME type the content cannot be routed, so the pick is rejected.
            if (mimeType == null) {
                Toast.makeText(this,"Could not determine file type",Toast.LENGTH_SHORT).show()
                return
            }

            if (isGifOnly) {
                if (mimeType == "image/gif") {
                    val intent = Intent(this, CropVideoActivity::class.java)
                    intent.data = it
                    intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                    gifCropperLauncher.launch(intent)
                } else {
                    Toast.makeText(this,"Please select a GIF file.",Toast.LENGTH_SHORT).show()
                }
            } else {
                // A GIF picked from the image option is turned away and the user is pointed to the
                // GIF option. It is not cropped as a still image.
                if (mimeType.startsWith("image/") && mimeType != "image/gif") {
                    val intent = Intent(this, CropImageActivity::class.java)
                    intent.data = it
                    intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                    imageCropperLauncher.launch(intent)
                } else if (mimeType == "image/gif") {
                    Toast.makeText(this,"Please use the 'Set Animated GIF' option for GIFs.",Toast.LENGTH_SHORT).show()
                } else {
                    Toast.makeText(this,"Please select a static image file (PNG, JPG, WEBP).",Toast.LENGTH_SHORT).show()
                }
            }
        }
    }

    private fun setupListeners() {
        // Set Image
        setImageLayout.setOnClickListener {
            imagePickerLauncher.launch("image/*")
        }

        // Set GIF
        setGifLayout.setOnClickListener {
            gifPickerLauncher.launch("image/gif")
        }

        // Set Video
        setVideoLayout.setOnClickListener {
            try {
                videoPickerLauncher.launch("video/*")
            } catch (e: Exception) {
                Log.e("DialBackgroundActivity", "Could not open video picker", e)
                Toast.makeText(this, "Could not open video picker", Toast.LENGTH_SHORT).show()
            }
        }

        // Remove Background
        removeImageLayout.setOnClickListener {
            AlertDialog.Builder(this)
                .setTitle("Remove Background")
                .setMessage("Are you sure you want to remove the dial background?\n\nThe file will NOT be deleted.")
                .setPositiveButton("Remove") { _, _ ->
                    removeBackgroundPrefsOnly()
                    Toast.makeText(this, "Background removed", Toast.LENGTH_SHORT).show()
                    // The selection is cleared at once. The listener's own later selection update
                    // will also find no active path.
                    imageHistoryAdapter.setSelectedItem(null) // Deselect in adapter UI
                    // SharedPreferenceChangeListener will handle preview update
                }
                .setNegativeButton("Cancel", null)
                .show()
        }
    }

    private fun setupHistoryListeners(){
        historyLeftArrow.setOnClickListener {
            val firstVisible = historyLayoutManager.findFirstVisibleItemPosition()
            // The left arrow scrolls one item before the first visible item and does nothing when
            // already at position 0.
            if (firstVisible > 0) {
                imageHistoryCarousel.smoothScrollToPosition(max(0, firstVisible - 1))
            }
        }
        historyRightArrow.setOnClickListener {
            val lastVisible = historyLayoutManager.findLastVisibleItemPosition()
            // The right arrow scrolls one item past the last visible item and stops at the final
            // index, itemCount - 1.
            if (lastVisible < imageHistoryAdapter.itemCount - 1) {
                imageHistoryCarousel.smoothScrollToPosition(min(imageHistoryAdapter.itemCount - 1, lastVisible + 1))
            }
        }
        imageHistoryCarousel.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                super.onScrolled(recyclerView, dx, dy)
                updateHistoryArrowVisibility()
            }
        })
    }

    private fun updateHistoryArrowVisibility() {
        val carousel = imageHistoryCarousel
        // An arrow is set to INVISIBLE rather than GONE so that it still takes up space and the
        // carousel does not shift when it hides.
        val leftVisible = carousel.canScrollHorizontally(-1)
        val rightVisible = carousel.canScrollHorizontally(1)
        historyLeftArrow.visibility = if (leftVisible) View.VISIBLE else View.INVISIBLE
        historyRightArrow.visibility = if (rightVisible) View.VISIBLE else View.INVISIBLE
    }

    // Only removes the background preferences, the files stay on disk
    private fun removeBackgroundPrefsOnly() {
        prefs.edit()
            .remove("dial_background_image_path")
            .remove("dial_background_gif_path")
            .remove("dial_background_full_gif_path")
            .apply()
        Log.d("DialBackgroundActivity", "Removed background preferences. Files remain.")
    }

    private fun getMimeType(uri: Uri): String? {
        return contentResolver.getType(uri)
    }

    // Copies the content behind the URI into the app's files directory and returns the new path
    private fun copyUriToInternalStorage(uri: Uri, baseFileName: String): String? {
        var inputStream: InputStream? = null
        var outputStream: FileOutputStream? = null
        try {
            // A null stream from the resolver returns null straight away. The finally block then
            // has nothing to close.
            inputStream = contentResolver.openInputStream(uri) ?: return null

            // Determine extension from the MIME type, falling back to the URI itself
            var extension = MimeTypeMap.getSingleton().getExtensionFromMimeType(contentResolver.getType(uri))
            if (extension == null) {
                extension = getExtensionFromUri(uri)
            }
            // When no extension can be found, the file is named with the base name only. Such a
            // file will not match the extension filter used for history.
            val fileName = if (extension != null) "$baseFileName.$extension" else baseFileName

            // An existing file with the same name is overwritten.
            val outputFile = File(filesDir, fileName)
            Log.d("DialBackgroundActivity", "Copying to internal storage: ${outputFile.absolutePath}")

            outputStream = FileOutputStream(outputFile)
            val bytesCopied = inputStream.copyTo(outputStream)
            Log.d("DialBackgroundActivity", "Copied $bytesCopied bytes")
            return outputFile.absolutePath
        } catch (e: Exception) {
            Log.e("DialBackgroundActivity", "Error copying URI to internal storage", e)
            return null
        } finally {
            try {
                inputStream?.close()
            } catch (e: Exception) {
                Log.e("DialBackgroundActivity", "Error closing input stream", e)
            }
            try {
                outputStream?.close()
            } catch (e: Exception) {
                Log.e("DialBackgroundActivity", "Error closing output stream", e)
            }
        }
    }

    // Helper to get extension from URI if MimeTypeMap fails
    private fun getExtensionFromUri(uri: Uri): String? {
        var extension: String? = null
        try {
            if (uri.scheme == "content") {
                // Query the content resolver to get the display name
                val cursor = contentResolver.query(uri, null, null, null, null)
                cursor?.use {
                    if (it.moveToFirst()) {
                        val nameIndex = it.getColumnIndex(OpenableColumns.DISPLAY_NAME)
                        if (nameIndex != -1) {
                            val displayName = it.getString(nameIndex)
                            if (displayName != null && displayName.contains(".")) {
                                // The extension is everything after the last dot, so a name like
                                // "a.tar.gz" gives "gz".
                                extension = displayName.substring(displayName.lastIndexOf(".") + 1)
                            }
                        }
                    }
                }
            } else if (uri.scheme == "file") {
                // For file URIs, get extension directly from the path
                val path = uri.path
                if (path != null && path.contains(".")) {
                    extension = path.substring(path.lastIndexOf(".") + 1)
                }
            }
        } catch (e: Exception) {
            Log.e("DialBackgroundActivity", "Error getting extension from URI display name", e)
        }
        Log.d("DialBackgroundActivity", "getExtensionFromUri: $extension")
        // The extension is lowercased to match the lower-case comparisons used elsewhere.
        return extension?.lowercase()
    }


    private fun updatePreviewVisuals() {
        // --- Dial Size --- START
        val sizeProgress = prefs.getInt("overlay_size_progress", 54)
        val baseSizeDp = 180f
        val maxSizeDp = 385f
        // The progress value is mapped linearly from 0..100 onto 180..385dp. The default of 54
        // gives 180 + 0.54 * 205 = 290.7dp.
        val sizeDp = baseSizeDp + (sizeProgress / 100f) * (maxSizeDp - baseSizeDp)
        val sizePx = TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP,
            sizeDp,
            resources.displayMetrics
        ).toInt()
        val params = dialWrapper.layoutParams
        // The layout params are only reassigned when the height actually changes. This avoids an
        // extra layout pass, since this method runs on every preference change.
        if (params.height != sizePx) {
            params.height = sizePx
            dialWrapper.layoutParams = params
        }
        // --- Dial Size --- END

        // --- Update Colors and Background --- START
        previewVolumeDial.reloadColorsFromPrefs()

        // Let VolumeDialView handle background loading/setting
        previewVolumeDial.loadAndSetBackgroundFromPrefs()

        // --- Update Volume Number ---
        val numberColor = prefs.getInt("volume_number_color", VolumeDialView.DEFAULT_VOLUME_NUMBER_COLOR)
        previewVolumeNumber.setTextColor(numberColor)
        val strokeEnabled = prefs.getBoolean("volume_number_stroke_enabled", false)
        val strokeWidthDp = prefs.getFloat("volume_number_stroke_width", VolumeDialView.DEFAULT_VOLUME_NUMBER_STROKE_WIDTH)
        previewVolumeNumber.isStrokeEnabled = strokeEnabled
        previewVolumeNumber.strokeColor = numberColor
        previewVolumeNumber.strokeWidthValue = TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP,
            strokeWidthDp,
            resources.displayMetrics
        )
        val numberFontName = prefs.getString("volume_number_font", "ntype") ?: "ntype"
        val defaultFont = ResourcesCompat.getFont(this, R.font.ntype)
        val boldFont = ResourcesCompat.getFont(this, R.font.ntypebold)
        val dotFont = ResourcesCompat.getFont(this, R.font.ndot)
        val typeface = when (numberFontName) {
            "ntypebold" -> boldFont
            "ndot" -> dotFont
            "ndotbold" -> Typeface.create(dotFont, Typeface.BOLD)
            else -> defaultFont
        }
        previewVolumeNumber.typeface = typeface
        val numberSizeProgress = prefs.getInt("volume_number_size_progress", 27)
        val minSp = 20f
        val maxSp = 80f
        // The progress value is mapped linearly from 0..100 onto 20..80sp. The default of 27 gives
        // 20 + 0.27 * 60 = 36.2sp.
        val numberSizeSp = minSp + (numberSizeProgress / 100f) * (maxSp - minSp)
        previewVolumeNumber.setTextSize(TypedValue.COMPLEX_UNIT_SP, numberSizeSp)
        // Both ndot fonts are shifted up by 5dp. Every other font has its translation reset to 0,
        // so switching away from an ndot font does not keep the old offset.
        if (numberFontName.startsWith("ndot")) {
            val upDp = -5f
            val upPx = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, upDp, resources.displayMetrics)
            previewVolumeNumber.translationY = upPx
        } else {
            previewVolumeNumber.translationY = 0f
        }
        // --- Update Wheel Numbers Appearance ---
        val wheelSizeProgress = prefs.getInt("wheel_numbers_size_progress", 50)
        previewVolumeDial.updateWheelNumbersSize(wheelSizeProgress)
        val wheelFontName = prefs.getString("wheel_numbers_font", "ntype") // Default to ntype
        previewVolumeDial.updateWheelNumbersFont(wheelFontName ?: "ntype")
        // --- Update Side ---
        val moveToRight = prefs.getBoolean("move_to_right", false)
        previewVolumeDial.isRightSide = moveToRight
        val numberParams = previewVolumeNumber.layoutParams as FrameLayout.LayoutParams
        numberParams.gravity = if (moveToRight) Gravity.END or Gravity.CENTER_VERTICAL else Gravity.START or Gravity.CENTER_VERTICAL
        previewVolumeNumber.layoutParams = numberParams
        // The preview always shows a fixed volume of 64, and the dial and the number are kept in
        // step with each other.
        previewVolumeNumber.text = "64"
        previewVolumeDial.volume = 64
        updateRemoveButtonVisibility()
    }

    // Shows the remove option only when any background path is set
    private fun updateRemoveButtonVisibility(){
        val currentImagePath = prefs.getString("dial_background_image_path", null)
        val currentGifPath = prefs.getString("dial_background_gif_path", null)
        val currentFullGifPath = prefs.getString("dial_background_full_gif_path", null)
        val backgroundIsSet = currentImagePath != null || currentGifPath != null || currentFullGifPath != null
        removeImageLayout.visibility = if (backgroundIsSet) View.VISIBLE else View.GONE
        styleSection(backgroundOptionsBlock) // Re-apply styling after visibility change
    }

    // SharedPreferenceChangeListener impl
    override fun onSharedPreferenceChanged(sharedPreferences: SharedPreferences?, key: String?) {
        // Reload history if hidden files preference changes
        if (key == PREF_HIDDEN_HISTORY_FILES) {
            runOnUiThread { loadHistoryCarousel() }
            return // Don't need to do anything else for this key
        }

        runOnUiThread {
            when (key) {
                // Grouped preference keys that trigger a preview update
                "overlay_size_progress", // Update preview when dial size changes
                "volume_number_color",
                "volume_number_size_progress",
                "volume_number_stroke_enabled",
                "volume_number_stroke_width",
                "move_to_right",
                "volume_number_font",
                "wheel_numbers_size_progress",
                "wheel_numbers_font" -> {
                    Log.d("DialBackgroundActivity", "Preference changed: $key. Updating preview.")
                    updatePreviewVisuals()
                }

                // Keys specifically for background changes (update preview and notify service)
                "dial_background_image_path",
                "dial_background_gif_path",
                "dial_background_full_gif_path" -> {
                    Log.d("DialBackgroundActivity", "Preference changed: $key. Updating preview and notifying service.")

                    // The value is null when the key was removed, and then nothing is unhidden.
                    val changedPath = sharedPreferences?.getString(key, null)
                    var needsHistoryReload = false // Flag to track if history needs reloading due to direct prefs change
                    if (changedPath != null) {
                        val currentHiddenPaths = prefs.getStringSet(PREF_HIDDEN_HISTORY_FILES, mutableSetOf())?.toMutableSet() ?: mutableSetOf()
                        // When a background becomes active, its path is taken out of the hidden
                        // set. That write calls this listener again for the hidden key, which
                        // reloads the history, and the reload below also runs.
                        if (currentHiddenPaths.remove(changedPath)) { // If it was hidden, remove it
                            prefs.edit { putStringSet(PREF_HIDDEN_HISTORY_FILES, currentHiddenPaths) }
                            Log.d("DialBackgroundActivity", "Background $changedPath was hidden. Unhiding and reloading history.")
                            needsHistoryReload = true
                        }
                    }

                    updatePreviewVisuals()
                    // The service is notified with null after any change to a background key,
                    // including removals.
                    serviceLink.sendDialBackgroundImageUpdate(null) // Notify service
                    updateRemoveButtonVisibility()

                    if (needsHistoryReload) {
                        // If a hidden file was made active directly via prefs (e.g. by another part of the app, or crop)
                        // then reload the history carousel to reflect its new visibility and selection.
                        loadHistoryCarousel() // This will also call setSelectedItem correctly
                    } else {
                        // Otherwise, just update selection in the existing adapter
                        val activeImagePath = prefs.getString("dial_background_image_path", null)
                        val activeFullGifPath = prefs.getString("dial_background_full_gif_path", null)
                        val activePath = activeFullGifPath ?: activeImagePath // The full GIF path takes priority

                        // Check if the active path is visible in the current adapter list
                        val itemPaths = (0 until imageHistoryAdapter.itemCount).mapNotNull { imageHistoryAdapter.getItemPath(it) }
                        val visibleActivePath = if (activePath != null && itemPaths.contains(activePath)) activePath else null
                        imageHistoryAdapter.setSelectedItem(visibleActivePath)
                    }
                }

                // Other keys need no update
                else -> {}
            }
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        prefs.unregisterOnSharedPreferenceChangeListener(this)
        // Recycle GIF drawables to prevent memory leaks
        if (::imageHistoryCarousel.isInitialized) {
            for (i in 0 until imageHistoryAdapter.itemCount) {
                val holder = imageHistoryCarousel.findViewHolderForAdapterPosition(i) as? ImageHistoryAdapter.HistoryViewHolder
                val drawable = holder?.imageView?.drawable
                if (drawable is GifDrawable) {
                    drawable.recycle()
                }
            }
        }
    }

    override fun onResume() {
        super.onResume()
        updatePreviewVisuals()
        // History is reloaded on resume because files or the hidden set may have changed while the
        // activity was in the background.
        loadHistoryCarousel() // Reload history in case files changed externally or hidden status changed
    }
}
