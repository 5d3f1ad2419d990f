package com.fennevia.novolume

import android.app.Dialog
import android.content.DialogInterface
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.GradientDrawable
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.view.WindowManager
import android.widget.Button
import android.widget.EditText
import android.widget.SeekBar
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.DialogFragment
import com.google.android.material.switchmaterial.SwitchMaterial

class CustomColorPickerDialog : DialogFragment() {

    private var initialColor: Int = Color.BLACK
    private lateinit var prefKey: String

    private lateinit var colorPickerView: MyColorPickerView
    private lateinit var colorPreview: View
    private lateinit var hexCode: EditText
    private lateinit var alphaSlider: SeekBar
    private lateinit var brightnessSlider: SeekBar
    private lateinit var livePreviewToggle: SwitchMaterial

    private var colorSetListener: ((Int) -> Unit)? = null
    private var onColorUpdateListener: ((String, Int) -> Unit)? = null
    private var onDismissListener: ((Boolean) -> Unit)? = null
    private var onPreviewToggledListener: ((Boolean) -> Unit)? = null
    private var isOkClicked = false
    private var isUpdatingFromHex = false
    private var isUpdatingFromPicker = false
    private var isUpdatingFromAlphaSlider = false
    private var isUpdatingFromBrightnessSlider = false

    /**
     * Hue, saturation and value shared by all controls. The picker writes only hue and saturation,
     * the brightness slider writes only value, and alpha lives in the alpha slider's progress.
     */
    private val hsv = FloatArray(3) { 1f }

    private var lastColorUpdateTime = 0L
    private val COLOR_UPDATE_INTERVAL_MS = 50L // Approx 20 updates per second

    companion object {
        private const val ARG_INITIAL_COLOR = "initial_color"
        private const val ARG_PREF_KEY = "pref_key"

        /**
         * Arguments go into a Bundle so initialColor and prefKey survive re-creation of the
         * fragment. onCreate reads them back.
         */
        fun newInstance(initialColor: Int, prefKey: String): CustomColorPickerDialog {
            val args = Bundle()
            args.putInt(ARG_INITIAL_COLOR, initialColor)
            args.putString(ARG_PREF_KEY, prefKey)
            val fragment = CustomColorPickerDialog()
            fragment.arguments = args
            return fragment
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        arguments?.let {
            initialColor = it.getInt(ARG_INITIAL_COLOR)
            // A missing key becomes an empty string. Every onColorUpdateListener call passes it
            // unchanged.
            prefKey = it.getString(ARG_PREF_KEY) ?: ""
        }
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val builder = AlertDialog.Builder(requireActivity())
        val inflater = requireActivity().layoutInflater
        val view = inflater.inflate(R.layout.dialog_color_picker, null)

        // Get view references
        colorPickerView = view.findViewById(R.id.colorPickerView)
        colorPreview = view.findViewById(R.id.colorPreview)
        hexCode = view.findViewById(R.id.hexCode)
        alphaSlider = view.findViewById(R.id.alphaSlider)
        brightnessSlider = view.findViewById(R.id.brightnessSlider)
        livePreviewToggle = view.findViewById(R.id.livePreviewToggle)

        val okButton: Button = view.findViewById(R.id.okButton)
        val cancelButton: Button = view.findViewById(R.id.cancelButton)

        // Set up initial values
        setupInitialValues()

        // Set up listeners
        setupListeners()
        
        // Button click listeners
        okButton.setOnClickListener {
            val alpha = alphaSlider.progress
            // Uses the current hsv state and slider alpha, so the result reflects whichever
            // control changed last.
            val finalColorWithAlpha = Color.HSVToColor(alpha, hsv)
            
            // Notify the listener of the chosen color
            colorSetListener?.invoke(finalColorWithAlpha)
            
            // Mark dialog as confirmed and dismiss
            isOkClicked = true
            dismiss()
        }
        
        cancelButton.setOnClickListener {
            // Simply dismiss the dialog without applying changes
            dismiss()
        }

        builder.setView(view)
        val dialog = builder.create() // Create the dialog instance

        // Transparent window background so only the inflated layout's own background is visible
        // behind the content.
        dialog.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        dialog.window?.addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND)
        
        // Set dim amount
        dialog.window?.setDimAmount(0.85f)
        
        return dialog
    }

    private fun setupInitialValues() {
        Color.colorToHSV(initialColor, hsv)
        alphaSlider.progress = Color.alpha(initialColor)
        // Same mapping as the hex path: value 0..1 becomes progress 0..100, truncated.
        brightnessSlider.progress = (hsv[2] * 100).toInt()
        updateHexFromColor(initialColor)
        updatePreviewColor(initialColor)
        colorPickerView.setColor(initialColor) // Update color picker view
    }

    private fun setupListeners() {
        // Color picker listener
        colorPickerView.setOnColorSelectedListener { color ->
            if (!isUpdatingFromHex && !isUpdatingFromAlphaSlider && !isUpdatingFromBrightnessSlider) {
                // Flags against re-entry: updateColor() calls hexCode.setText(), which fires
                // afterTextChanged. That handler checks this flag and does not parse the text back
                // into hsv.
                isUpdatingFromPicker = true

                val hsvFromPicker = FloatArray(3)
                // Only hue and saturation are taken from the picker's color. The picker's value is
                // discarded, so the brightness slider stays in control of it.
                Color.colorToHSV(color, hsvFromPicker)

                // Update only the Hue and Saturation components
                hsv[0] = hsvFromPicker[0] // Hue
                hsv[1] = hsvFromPicker[1] // Saturation

                // Recalculate the final color
                updateColor()
                isUpdatingFromPicker = false
            }
        }
        
        // Alpha slider listener
        alphaSlider.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
            override fun onProgressChanged(seekBar: SeekBar?, progress: Int, fromUser: Boolean) {
                if (fromUser) {
                    isUpdatingFromAlphaSlider = true
                    updateColor()
                    isUpdatingFromAlphaSlider = false
                }
            }
            override fun onStartTrackingTouch(seekBar: SeekBar?) {}
            override fun onStopTrackingTouch(seekBar: SeekBar?) {}
        })
        
        // Brightness slider listener
        brightnessSlider.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
            override fun onProgressChanged(seekBar: SeekBar?, progress: Int, fromUser: Boolean) {
                if (fromUser) {
                    isUpdatingFromBrightnessSlider = true
                    // Progress 0..100 becomes value 0..1. For example, 75 gives 0.75, while hue
                    // and saturation stay as they are.
                    hsv[2] = progress / 100f
                    updateColor()
                    isUpdatingFromBrightnessSlider = false
                }
            }
            override fun onStartTrackingTouch(seekBar: SeekBar?) {}
            override fun onStopTrackingTouch(seekBar: SeekBar?) {}
        })
        
        // Hex input listener
        hexCode.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}

            override fun afterTextChanged(s: Editable?) {
                if (!isUpdatingFromPicker && !isUpdatingFromAlphaSlider && !isUpdatingFromBrightnessSlider) {
                    // Setting slider progress here reports fromUser = false, so the slider
                    // listeners do nothing. This flag also stops the picker callback if setColor()
                    // below triggers it.
                    isUpdatingFromHex = true
                    val hexText = s.toString().trim()
                    // Accepts 6 to 8 hex digits, with or without '#'. Six digits give alpha 0xFF.
                    // Seven digits pass the regex but Color.parseColor throws, and the catch below
                    // ignores it.
                    if (hexText.matches(Regex("^#?[0-9A-Fa-f]{6,8}$"))) {
                        try {
                            val color = Color.parseColor(if (!hexText.startsWith("#")) "#$hexText" else hexText)
                            // Overwrites all three hsv components, including hue and saturation.
                            // Later picker or brightness changes start from the typed color.
                            Color.colorToHSV(color, hsv)
                            alphaSlider.progress = Color.alpha(color)
                            // Value 0..1 maps to progress 0..100 and is truncated. For example, V
                            // = 0.567 gives 56.
                            brightnessSlider.progress = (hsv[2] * 100).toInt()
                            updatePreviewColor(color)
                            if (livePreviewToggle.isChecked) onColorUpdateListener?.invoke(prefKey, color)
                            // Update the color picker view if not updating from it
                            if (!isUpdatingFromPicker) {
                                colorPickerView.setColor(color)
                            }
                        } catch (e: IllegalArgumentException) {
                            // Invalid color format, ignore
                        }
                    }
                    isUpdatingFromHex = false
                }
            }
        })

        // Live preview toggle listener
        livePreviewToggle.setOnCheckedChangeListener { _, isChecked ->
            onPreviewToggledListener?.invoke(isChecked) // Notify listener immediately

            if (isChecked) {
                // Send current color immediately when toggled ON
                val alpha = alphaSlider.progress
                // Alpha comes from the slider progress (0..255), not from hsv.
                val finalColor = Color.HSVToColor(alpha, hsv)
                // Turning the toggle on sends the current color at once, without the rate limit in
                // updateColor().
                onColorUpdateListener?.invoke(prefKey, finalColor)
            }
        }
    }

    private fun updateColor() {
        val alpha = alphaSlider.progress
        val finalColor = Color.HSVToColor(alpha, hsv)
        
        // Update UI elements
        updatePreviewColor(finalColor)
        updateHexFromColor(finalColor)

        // Send immediate update if enabled, but with rate limiting
        val currentTime = System.currentTimeMillis()
        // At most one live update per 50 ms. Changes inside the window are dropped, so the last
        // drag step may not be sent. onDismiss sends the final color when OK was pressed with live
        // preview on.
        if (livePreviewToggle.isChecked && currentTime - lastColorUpdateTime > COLOR_UPDATE_INTERVAL_MS) {
            onColorUpdateListener?.invoke(prefKey, finalColor)
            lastColorUpdateTime = currentTime
        }
    }

    private fun updateHexFromColor(color: Int) {
        // Don't update hex field if the change originated from the hex field itself
        if (isUpdatingFromHex) return
        // Always writes all eight ARGB digits. For example, 0x80FF0000 becomes "#80FF0000", which
        // the hex watcher's regex accepts.
        hexCode.setText(String.format("#%08X", color))
    }

    private fun updatePreviewColor(color: Int) {
        // Tint the preview's background, keeping its shape if it is a GradientDrawable
        (colorPreview.background as? GradientDrawable)?.setColor(color) ?: colorPreview.setBackgroundColor(color)
    }

    fun setOnColorSetListener(listener: (Int) -> Unit) {
        colorSetListener = listener
    }

    fun setOnColorUpdateListener(listener: (key: String, color: Int) -> Unit) {
        onColorUpdateListener = listener
    }

    fun setOnDismissListener(listener: (Boolean) -> Unit) {
        onDismissListener = listener
    }

    fun setOnPreviewToggledListener(listener: (Boolean) -> Unit) {
        onPreviewToggledListener = listener
    }

    /**
     * Runs for OK, Cancel and any other dismissal. Only the OK path has isOkClicked set to true.
     */
    override fun onDismiss(dialog: DialogInterface) {
        super.onDismiss(dialog)
        // Check toggle state and ensure OK was clicked
        if (livePreviewToggle.isChecked && isOkClicked) {
            val alpha = alphaSlider.progress
            val finalColor = Color.HSVToColor(alpha, hsv) // Calculate ARGB
            onColorUpdateListener?.invoke(prefKey, finalColor) // Send update on dismiss ONLY if OK was clicked and preview is on
        }
        onDismissListener?.invoke(isOkClicked) // Pass the OK status
    }
}
