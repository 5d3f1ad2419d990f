package com.fennevia.novolume

import android.app.Activity
import android.content.Context
import android.content.pm.PackageManager
import android.os.Bundle
import android.util.Log
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import android.widget.Toast
import androidx.core.content.ContextCompat

/**
 * Screen listing launchable apps with a checkbox each; a checked box stores the package name in
 * the excluded_apps string set of the AppPrefs preferences.
 */
class AppExclusionActivity : Activity() {
    
    private val PREFS_NAME = "AppPrefs"
    private val EXCLUDED_APPS_KEY = "excluded_apps"
    private val DEFAULTS_SET_KEY = "exclusion_defaults_set"
    private val TAG = "AppExclusionActivity"
    
    // Always excluded apps (these will be greyed out and enforced)
    private val ALWAYS_EXCLUDED_APPS = setOf(
        "com.google.android.dialer",      // Android Dialer
        "com.nothing.camera",             // Nothing Camera
        "com.google.android.GoogleCamera" // Google Camera
    )
    
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        
        val scrollView = ScrollView(this)
        val mainLayout = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(32, 32, 32, 32)
        }
        
        // Title
        val titleText = TextView(this).apply {
            text = "Select Apps to Exclude"
            textSize = 24f
            setTextColor(ContextCompat.getColor(context, android.R.color.white))
            setPadding(0, 0, 0, 32)
        }
        mainLayout.addView(titleText)
        
        // Description
        val descText = TextView(this).apply {
            text = "The custom volume overlay will be disabled in selected apps. Some apps are excluded by default to prevent issues."
            textSize = 16f
            setTextColor(ContextCompat.getColor(context, android.R.color.white))
            setPadding(0, 0, 0, 24)
        }
        mainLayout.addView(descText)
        
        // Get shared preferences
        val prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        
        // Set default exclusions if not already set
        val defaultsSet = prefs.getBoolean(DEFAULTS_SET_KEY, false)
        // The defaults are written once, guarded by exclusion_defaults_set, so a user's later
        // edits to the set are not overwritten on each open.
        if (!defaultsSet) {
            // apply() writes asynchronously, but the in-memory preferences are updated at once, so
            // the read of excluded_apps further down already sees these defaults.
            prefs.edit()
                .putStringSet(EXCLUDED_APPS_KEY, ALWAYS_EXCLUDED_APPS)
                .putBoolean(DEFAULTS_SET_KEY, true)
                .apply()
            Log.d(TAG, "Default exclusions set for Dialer and Camera apps.")
        }
        
        // Get installed launchable apps
        try {
            // Only packages with a launch intent are kept, and this app itself is left out; a
            // package that throws during the check is dropped instead of aborting the whole list.
            val installedApps = packageManager.getInstalledApplications(PackageManager.GET_META_DATA)
                .filter { app ->
                    try {
                        // Include apps that have launch intent and are not the current app
                        packageManager.getLaunchIntentForPackage(app.packageName) != null &&
                        app.packageName != packageName
                    } catch (e: Exception) {
                        Log.w(TAG, "Error checking launch intent for ${app.packageName}: ${e.message}")
                        false
                    }
                }
                .sortedBy { app ->
                    try {
                        // Labels are lowercased so ordering ignores case; if the label lookup
                        // throws, the package name is used as the sort key.
                        packageManager.getApplicationLabel(app).toString().lowercase()
                    } catch (e: Exception) {
                        app.packageName
                    }
                } // Sort by app name
            
            Log.d(TAG, "Found ${installedApps.size} launchable apps")
            
            // Get currently excluded apps (user-defined)
            val userExcludedApps = prefs.getStringSet(EXCLUDED_APPS_KEY, setOf()) ?: setOf()
            Log.d(TAG, "User excluded apps: $userExcludedApps")
            Log.d(TAG, "Always excluded apps: $ALWAYS_EXCLUDED_APPS")
            
            // Add apps to the list
            var appsAdded = 0
            // Each app is built inside its own try, so one failing package is logged and skipped
            // while the rest are still shown; appsAdded counts only rows actually added.
            installedApps.forEach { app ->
                try {
                    val appName = packageManager.getApplicationLabel(app).toString()
                    val appPackageName = app.packageName
                    val isAlwaysExcluded = ALWAYS_EXCLUDED_APPS.contains(appPackageName)
                    
                    Log.d(TAG, "Adding app: $appName ($appPackageName), Always Excluded: $isAlwaysExcluded")
                    
                    // Get app icon with fallback
                    val appIcon = try {
                        packageManager.getApplicationIcon(app)
                    } catch (e: Exception) {
                        Log.w(TAG, "Could not get icon for $appPackageName, using default")
                        // Falls back to the platform's default app icon when the real one cannot
                        // be loaded.
                        ContextCompat.getDrawable(this, android.R.drawable.sym_def_app_icon)
                    }
                    
                    // Create app item layout
                    val appItem = LinearLayout(this).apply {
                        orientation = LinearLayout.HORIZONTAL
                        setPadding(0, 16, 0, 16)
                        layoutParams = ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
                    }
                    
                    // App icon
                    val iconView = ImageView(this).apply {
                        setImageDrawable(appIcon)
                        layoutParams = LinearLayout.LayoutParams(120, 120).apply {
                            marginEnd = 32
                        }
                    }
                    appItem.addView(iconView)
                    
                    // App info
                    val infoLayout = LinearLayout(this).apply {
                        orientation = LinearLayout.VERTICAL
                        // Zero width with weight 1 lets the name column take the space left
                        // between the 120px icon and the checkbox.
                        layoutParams = LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f)
                    }
                    
                    val nameText = TextView(this).apply {
                        text = appName
                        textSize = 18f
                        setTextColor(ContextCompat.getColor(context, android.R.color.white))
                    }
                    infoLayout.addView(nameText)
                    
                    val packageText = TextView(this).apply {
                        text = appPackageName
                        textSize = 12f
                        setTextColor(ContextCompat.getColor(context, android.R.color.darker_gray))
                    }
                    infoLayout.addView(packageText)
                    
                    appItem.addView(infoLayout)
                    
                    // Checkbox
                    val checkBox = CheckBox(this).apply {
                        // Always-excluded apps show checked and disabled whatever the stored set
                        // holds, so they stay checked even if the stored set lost them.
                        isChecked = isAlwaysExcluded || userExcludedApps.contains(appPackageName)
                        if (isAlwaysExcluded) {
                            isEnabled = false
                        }
                        
                        // The set is read fresh on every toggle rather than reusing
                        // userExcludedApps, so changes made by other checkboxes during this
                        // session are kept.
                        setOnCheckedChangeListener { _, isChecked ->
                            val currentExcluded = prefs.getStringSet(EXCLUDED_APPS_KEY, setOf())?.toMutableSet() ?: mutableSetOf()
                            
                            if (isChecked) {
                                currentExcluded.add(appPackageName)
                                Toast.makeText(this@AppExclusionActivity, "$appName excluded", Toast.LENGTH_SHORT).show()
                                Log.d(TAG, "Added $appPackageName to user excluded apps")
                            } else {
                                currentExcluded.remove(appPackageName)
                                Toast.makeText(this@AppExclusionActivity, "$appName included", Toast.LENGTH_SHORT).show()
                                Log.d(TAG, "Removed $appPackageName from user excluded apps")
                            }
                            
                            prefs.edit().putStringSet(EXCLUDED_APPS_KEY, currentExcluded).apply()
                            Log.d(TAG, "Updated user excluded apps: $currentExcluded")
                        }
                    }
                    appItem.addView(checkBox)
                    
                    mainLayout.addView(appItem)
                    appsAdded++
                    
                } catch (e: Exception) {
                    Log.e(TAG, "Error processing app ${app.packageName}: ${e.message}")
                }
            }
            
            Log.d(TAG, "Successfully added $appsAdded apps to the list")
            
            // Also shown when every app failed in the per-app try, not only when the filtered list
            // is empty.
            if (appsAdded == 0) {
                val noAppsText = TextView(this).apply {
                    text = "No launchable apps found."
                    textSize = 16f
                    setTextColor(ContextCompat.getColor(context, android.R.color.white))
                    setPadding(0, 32, 0, 0)
                }
                mainLayout.addView(noAppsText)
            }
            
        } catch (e: Exception) {
            Log.e(TAG, "Error getting installed apps: ${e.message}")
            val errorText = TextView(this).apply {
                text = "Error loading apps: ${e.message}"
                textSize = 16f
                setTextColor(ContextCompat.getColor(context, android.R.color.white))
                setPadding(0, 32, 0, 0)
            }
            mainLayout.addView(errorText)
        }
        
        scrollView.addView(mainLayout)
        // Everything is built before setContentView, so an error while listing apps still ends
        // with a visible screen showing the error text.
        setContentView(scrollView)
        
        // Set background
        window.decorView.setBackgroundColor(ContextCompat.getColor(this, android.R.color.black))
    }
}
