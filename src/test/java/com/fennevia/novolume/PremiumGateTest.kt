package com.fennevia.novolume

import android.content.DialogInterface
import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.After
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class PremiumGateTest {

    @Before @After
    fun reset() = TestSupport.reset()

    /**
     * Counts every shown dialog whose message starts with "Unlock", since the latest dialog is not
     * always a purchase offer.
     */
    private fun purchaseOffers() = ShadowDialog.getShownDialogs()
        .count { it.findViewById<TextView>(android.R.id.message)?.text?.startsWith("Unlock") == true }

    @Test
    fun unpaidScreensAreLockedUntilTheStoreSaysPremiumIsOwned() {
        val screens = listOf(
            Triple(ColorsActivity::class.java, R.id.colorsLockIcon, R.id.syncShadowWithBackgroundLayout),
            Triple(HapticsActivity::class.java, R.id.hapticsLockIcon, R.id.lightHapticDurationLayout),
            Triple(PresetsActivity::class.java, R.id.presetsLockIcon, R.id.exportPresetLayout)
        ).map { (screen, lockId, rowId) ->
            val controller = Robolectric.buildActivity(screen).setup()
            // 300 ms lets the premium check finish before the lock icon is read.
            TestSupport.idle(300)
            val activity = controller.get()
            assertEquals(View.VISIBLE, activity.findViewById<View>(lockId).visibility)
            val offers = purchaseOffers()
            activity.findViewById<View>(rowId).performClick()
            // A locked row opens exactly one new offer.
            assertEquals(offers + 1, purchaseOffers())
            val dialog = ShadowDialog.getLatestDialog() as AlertDialog
            val toasts = ShadowToast.shownToastCount()
            dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
            TestSupport.idle()
            // In the tests the store cannot make the purchase, so confirming shows one toast.
            assertEquals(toasts + 1, ShadowToast.shownToastCount())
            assertEquals("The purchase can't be made right now.", ShadowToast.getTextOfLatestToast())
            // The default is true, so this passes only if false is actually stored.
            assertFalse(TestSupport.prefs.getBoolean("is_premium_user", true))
            // The controllers are kept so each screen can be resumed once premium is owned.
            Triple(controller, lockId, rowId)
        }

        // Bought elsewhere: coming back to each screen restores the purchase and unlocks it.
        TestSupport.ownPremium()
        for ((controller, lockId, rowId) in screens) {
            // Pausing and resuming makes the screen check the store again; 300 ms lets that check
            // finish.
            controller.pause().resume()
            TestSupport.idle(300)
            assertEquals(View.GONE, controller.get().findViewById<View>(lockId).visibility)
            val offers = purchaseOffers()
            controller.get().findViewById<View>(rowId).performClick()
            TestSupport.idle()
            // An unlocked row opens no purchase offer.
            assertEquals(offers, purchaseOffers())
        }
    }

    @Test
    fun hapticDurationsAreSavedAsLongsAndReachTheOverlay() {
        val service = TestSupport.connectOverlayService()
        TestSupport.ownPremium()
        // Stored as a Long and committed before the screen reads it.
        TestSupport.prefs.edit().putLong("strong_haptic_duration", 80L).commit()
        val activity = Robolectric.buildActivity(HapticsActivity::class.java).setup().get()
        TestSupport.idle(300)

        val light = activity.findViewById<EditText>(R.id.lightHapticDurationInput)
        val strong = activity.findViewById<EditText>(R.id.strongHapticDurationInput)
        // The light duration shows its default of 10; the strong duration shows the stored 80.
        assertEquals("10", light.text.toString())
        assertEquals("80", strong.text.toString())
        // Every text change is saved at once as a Long and pushed to the connected service's
        // haptic manager.
        light.setText("35")
        assertEquals(35L, TestSupport.prefs.getLong("light_haptic_duration", 0L))
        assertEquals(35L, service.hapticManager.lightHapticDuration)
        // An empty field stores the strong default of 50 ms, not 0.
        strong.setText("")
        assertEquals(50L, TestSupport.prefs.getLong("strong_haptic_duration", 0L))
        assertEquals(50L, service.hapticManager.strongHapticDuration)
    }
}
