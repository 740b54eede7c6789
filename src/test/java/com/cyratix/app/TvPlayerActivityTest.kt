/*
 * Drives TvPlayerActivity under Robolectric with three episodes. The tests check which URI the
 * VideoView receives, what the picker's rows show and do, and when the VIP paywall opens. Views
 * are found by walking the window's view tree, so the helpers rely on the layout holding one
 * VideoView, with the episodes button as its first Button. Without flags, free preview is on and
 * admin is off, so only the first episode is open.
 */
package com.cyratix.app

import android.app.Dialog
import android.content.Intent
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.GradientDrawable
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.ListView
import android.widget.TextView
import android.widget.VideoView
import com.company.mkekapro.MainActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class TvPlayerActivityTest {
    private val episodes = """[
        {"episodeNumber": 1, "title": "Mwanzo", "videoUrl": "https://example.org/1.mp4"},
        {"episodeNumber": 2, "title": "", "videoUrl": "https://example.org/2.mp4"},
        {"episodeNumber": 3, "title": "Mwisho", "videoUrl": "https://example.org/3.mp4"}
    ]"""

    /**
     * Extras may only be Int or Boolean; any other value fails the cast. setup() runs onCreate, so
     * playback or the paywall is settled when it returns.
     */
    private fun start(vararg extras: Pair<String, Any>): TvPlayerActivity {
        val intent = Intent(RuntimeEnvironment.getApplication(), TvPlayerActivity::class.java).putExtra("episodes", episodes)
        for ((key, value) in extras) {
            if (value is Int) intent.putExtra(key, value) else intent.putExtra(key, value as Boolean)
        }
        return Robolectric.buildActivity(TvPlayerActivity::class.java, intent).setup().get()
    }

    /**
     * Walks depth-first with each parent before its children, so the find helper's first() returns
     * the outermost match.
     */
    private fun views(root: View): List<View> =
        listOf(root) + if (root is ViewGroup) (0 until root.childCount).flatMap { views(root.getChildAt(it)) } else emptyList()

    private inline fun <reified T : View> TvPlayerActivity.find(): T = views(window.decorView).filterIsInstance<T>().first()

    /**
     * The shadow's URI string, which stays null if setVideoURI was never called.
     */
    private fun playing(activity: TvPlayerActivity) = shadowOf(activity.find<VideoView>()).videoURIString

    /**
     * The click runs showEpisodesDialog, so the latest dialog is the picker, and its single
     * ListView holds the rows.
     */
    private fun openPicker(activity: TvPlayerActivity): Pair<Dialog, ListView> {
        activity.find<Button>().performClick()
        val dialog = ShadowDialog.getLatestDialog()
        return dialog to views(dialog.window!!.decorView).filterIsInstance<ListView>().single()
    }

    /**
     * Passes no recycled view, so each call builds a fresh row.
     */
    private fun row(list: ListView, position: Int) = list.adapter.getView(position, null, list)

    private fun texts(row: View) = views(row).filterIsInstance<TextView>().map { it.text.toString() }

    @Test
    fun playsTheEpisodeTheIntentNames() {
        // Free preview is off, so index 2 is not locked and plays.
        assertEquals("https://example.org/3.mp4", playing(start("currentEpisodeIndex" to 2, "isFreePreview" to false)))
    }

    @Test
    fun pickingAnOpenRowSwitchesEpisode() {
        // The admin flag lifts the lock, so row 2 is open.
        val activity = start("isAdmin" to true)
        val (dialog, list) = openPicker(activity)

        row(list, 2).performClick()

        // Picking a row must close the picker as well as switch episodes.
        assertFalse(dialog.isShowing)
        assertEquals(2, activity.currentEpisodeIndex)
        assertEquals("https://example.org/3.mp4", playing(activity))
    }

    @Test
    fun lockedRowShowsThePaywallWhoseButtonOpensTheSubscription() {
        val activity = start()
        val (picker, list) = openPicker(activity)

        // Under the defaults row 1 is locked, so clicking it opens the paywall instead of
        // switching.
        row(list, 1).performClick()

        val paywall = ShadowDialog.getLatestDialog()
        assertNotSame(picker, paywall)
        // The paywall leaves playback alone, so episode 1 keeps playing.
        assertEquals("https://example.org/1.mp4", playing(activity))
        val content = views(paywall.window!!.decorView)
        assertTrue(content.filterIsInstance<ImageView>().single().drawable is WhiteLockOutlineDrawable)
        content.filterIsInstance<Button>().single { it.text == "Lipia Sasa" }.performClick()
        val next = shadowOf(activity).nextStartedActivity
        assertEquals(MainActivity::class.java.name, next.component!!.className)
        assertEquals("/subscription", next.getStringExtra("targetRoute"))
        // The pay button dismisses the paywall after it starts MainActivity.
        assertFalse(paywall.isShowing)
    }

    @Test
    fun startOnALockedEpisodeShowsThePaywallInsteadOfPlaying() {
        // Index 1 is locked under the defaults, so onCreate shows the paywall and never calls
        // switchEpisode.
        val activity = start("currentEpisodeIndex" to 1)

        assertNull(playing(activity))
        assertTrue(ShadowDialog.getLatestDialog().isShowing)
    }

    @Test
    fun startWithoutEpisodesPlaysNothing() {
        // A missing episodes extra parses as an empty array, so index 0 is out of range and
        // neither playback nor the paywall starts.
        val intent = Intent(RuntimeEnvironment.getApplication(), TvPlayerActivity::class.java)
        val activity = Robolectric.buildActivity(TvPlayerActivity::class.java, intent).setup().get()

        assertNull(playing(activity))
        assertNull(ShadowDialog.getLatestDialog())
    }

    @Test
    fun rowsShowTheCurrentLockedAndOrdinaryStates() {
        val (_, list) = openPicker(start("currentEpisodeIndex" to 2))

        assertEquals(listOf("Sehemu 1: Mwanzo"), texts(row(list, 0)))
        // Episode 2 has an empty title, so its row drops the "number: title" form and shows the
        // lock badge.
        assertEquals(listOf("Sehemu ya 2", "🔒 FUNGUA VIP"), texts(row(list, 1)))
        // The third episode is both current and locked: it is drawn as current.
        assertEquals(listOf("Sehemu 3: Mwisho", "▶ INACHEZA"), texts(row(list, 2)))
        // The current row is filled with the same orange as the episodes button.
        assertEquals(Color.parseColor("#FF5722"), (row(list, 2).background as GradientDrawable).color!!.defaultColor)
    }

    @Test
    fun focusOutlinesALockedRowInGoldAndRestoresItsBackground() {
        val (_, list) = openPicker(start())
        val locked = row(list, 1)

        // The listener is called directly, so the colour change is checked without moving real
        // focus.
        locked.onFocusChangeListener.onFocusChange(locked, true)
        assertEquals(Color.parseColor("#251D42"), (locked.background as GradientDrawable).color!!.defaultColor)
        locked.onFocusChangeListener.onFocusChange(locked, false)
        assertEquals(Color.parseColor("#161226"), (locked.background as GradientDrawable).color!!.defaultColor)
    }
}
