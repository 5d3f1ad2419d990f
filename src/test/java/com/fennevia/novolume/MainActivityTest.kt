package com.fennevia.novolume

import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import org.junit.Assert.assertEquals
import org.junit.After
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {

    @Before @After
    fun reset() = TestSupport.reset()

    @Test
    fun eachRowStartsItsScreenAndTheCarouselShowsTheDesigns() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // The carousel holds exactly five designs; adding or removing one changes this count.
        assertEquals(5, activity.findViewById<RecyclerView>(R.id.designCarousel).adapter!!.itemCount)
        mapOf(
            R.id.generalLayout to GeneralActivity::class.java, R.id.colorsLayout to ColorsActivity::class.java,
            R.id.hapticsLayout to HapticsActivity::class.java, R.id.presetsLayout to PresetsActivity::class.java,
            R.id.infoLayout to InfoActivity::class.java
        ).forEach { (rowId, screen) ->
            val row = activity.findViewById<View>(rowId)
            // Each row's title is its screen's class name without "Activity", so ColorsActivity's
            // row reads "Colors".
            assertEquals(screen.simpleName.removeSuffix("Activity"), row.findViewById<TextView>(R.id.menu_item_title).text)
            row.performClick()
            // nextStartedActivity takes the intent off the queue, so each click's start is read
            // exactly once.
            assertEquals(screen.name, shadowOf(activity).nextStartedActivity.component!!.className)
        }
    }
}
