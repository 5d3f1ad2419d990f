package com.fennevia.novolume

import android.content.Context
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.edit
import com.android.billingclient.api.BillingClient

/**
 * Keeps the "is_premium_user" pref in step with what the store says this user owns.
 */
class MainBilling(private val activity: AppCompatActivity) {

    private val prefs = activity.getSharedPreferences("AppPrefs", Context.MODE_PRIVATE)
    /**
     * Stays false until startConnection reports OK. Until then restorePurchases does nothing and
     * the pref keeps its last value.
     */
    private var connected = false

    companion object {
        const val PREMIUM_PRODUCT_ID = "premium"
    }

    fun initialize() {
        BillingClient.startConnection { connected = it == BillingClient.OK }
    }

    fun restorePurchases() {
        if (!connected) return
        // Writes false when "premium" is not owned, so a restore can also take Premium away.
        BillingClient.queryPurchases { owned -> prefs.edit { putBoolean("is_premium_user", PREMIUM_PRODUCT_ID in owned) } }
    }

    fun showPurchaseDialog() {
        AlertDialog.Builder(activity)
            .setTitle("Premium")
            .setMessage("Unlock colors, haptics and presets with Premium.")
            .setPositiveButton("Buy") { _, _ ->
                if (BillingClient.launchBillingFlow(PREMIUM_PRODUCT_ID) != BillingClient.OK) {
                    Toast.makeText(activity, "The purchase can't be made right now.", Toast.LENGTH_LONG).show()
                }
            }
            .setNegativeButton("Cancel", null)
            .show()
    }
}
