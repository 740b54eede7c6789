/*
 * Tests the renewal reminder receiver against Robolectric's shadow alarm manager, the preferences
 * file that holds its schedule, and the notification manager. scheduleAll is expected to set only
 * valid future reminders, replace the earlier schedule and store it. cancelAll is expected to
 * clear the alarms and the stored list. A fired alarm is expected to post a notification that
 * opens MainActivity at a route, and boot or package-replaced broadcasts are expected to set the
 * stored reminders again. Robolectric gives each test a fresh application, so no alarms or
 * preferences carry over between tests.
 */
package com.cyratix.app

import android.app.AlarmManager
import android.app.Notification
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.os.Looper
import com.company.mkekapro.MainActivity
import org.json.JSONArray
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class RenewalReminderTest {
    private val context = RuntimeEnvironment.getApplication()
    private val alarms = shadowOf(context.getSystemService(AlarmManager::class.java))
    private val prefs = context.getSharedPreferences("nexom_renewal_alarms_v1", Context.MODE_PRIVATE)
    /**
     * One hour ahead, so reminders at this time stay in the future for the whole run.
     */
    private val later = System.currentTimeMillis() + 3_600_000

    /**
     * Builds one reminder in the map form that scheduleAll takes. id and time are Number so tests
     * can pass Int, Long and Double values, and title and route may be null.
     */
    private fun reminder(id: Number, at: Number, title: String? = "Kifurushi", route: String? = null): Map<String, Any?> =
        mapOf("id" to id, "triggerAtMillis" to at, "title" to title, "body" to "Lipia leo", "targetRoute" to route)

    /**
     * The schedule as stored; the !! fails the test if no list was written.
     */
    private fun stored() = JSONArray(prefs.getString("scheduled_alarms_json", null)!!)

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    @Test
    fun scheduleAllSetsOneAlarmPerValidFutureReminderAndStoresThem() {
        // Only the first two entries are expected to be set. 71003 lies just one second ahead,
        // 71004 has a null title, and 71005 gives its id as a string.
        NexomRenewalReminderReceiver.scheduleAll(context, listOf(
            reminder(71001, later),
            reminder(71002.0, later.toDouble() + 60_000),
            reminder(71003L, System.currentTimeMillis() + 1000),
            reminder(71004, later, title = null),
            mapOf("id" to "71005", "triggerAtMillis" to later, "title" to "t", "body" to "b")
        ))

        val set = alarms.scheduledAlarms
        assertEquals(2, set.size)
        assertTrue(set.all { it.getType() == AlarmManager.RTC_WAKEUP && it.isAllowWhileIdle })
        // 71002's Double time must come back as the same whole milliseconds, later + 60000.
        assertEquals(setOf(later, later + 60_000), set.map { it.triggerAtMs }.toSet())
        val saved = stored()
        assertEquals(listOf(71001, 71002), (0 until saved.length()).map { saved.getJSONObject(it).getInt("id") })
        // No route was passed, so the stored entry is expected to carry /subscription.
        assertEquals("/subscription", saved.getJSONObject(0).getString("targetRoute"))
    }

    @Test
    fun scheduleAllReplacesTheEarlierSchedule() {
        NexomRenewalReminderReceiver.scheduleAll(context, listOf(reminder(71001, later), reminder(71002, later)))
        // The second call must cancel both earlier alarms and overwrite the stored list rather
        // than add to it.
        NexomRenewalReminderReceiver.scheduleAll(context, listOf(reminder(71003, later)))

        assertEquals(1, alarms.scheduledAlarms.size)
        assertEquals(1, stored().length())
    }

    @Test
    fun cancelAllCancelsTheAlarmsAndRemovesTheStoredList() {
        NexomRenewalReminderReceiver.scheduleAll(context, listOf(reminder(71001, later), reminder(71003, later)))

        NexomRenewalReminderReceiver.cancelAll(context)

        assertTrue(alarms.scheduledAlarms.isEmpty())
        // The key is expected to be removed outright, not left holding an empty array.
        assertFalse(prefs.contains("scheduled_alarms_json"))
    }

    @Test
    fun firedAlarmPostsTheReminderNotification() {
        NexomRenewalReminderReceiver.scheduleAll(context, listOf(reminder(71002, later, route = "/plans")))

        alarms.fireAlarm(alarms.scheduledAlarms.single())
        // idle() lets the fired broadcast reach the receiver before the notification is read.
        idle()

        val manager = context.getSystemService(NotificationManager::class.java)!!
        // The notification is looked up by the reminder's id, 71002.
        val notification = shadowOf(manager).getNotification(71002)
        assertEquals("Kifurushi", notification.extras.getString(Notification.EXTRA_TITLE))
        assertEquals("Lipia leo", notification.extras.getString(Notification.EXTRA_TEXT))
        assertNotEquals(android.R.drawable.ic_dialog_info, notification.smallIcon.resId)
        assertEquals(NotificationManager.IMPORTANCE_HIGH, manager.getNotificationChannel(notification.channelId).importance)
        assertEquals("Lipia Sasa", notification.actions.single().title)
        // Tapping the body and tapping the pay action must both open MainActivity with the
        // reminder's own route.
        for (pending in listOf(notification.contentIntent, notification.actions.single().actionIntent)) {
            val launch = shadowOf(pending).savedIntent
            assertEquals(MainActivity::class.java.name, launch.component!!.className)
            assertEquals("/plans", launch.getStringExtra("targetRoute"))
        }
    }

    @Test
    fun alarmWithoutExtrasFallsBackToTheDefaults() {
        // A bare broadcast with the action and no extras. The test expects id 71001, a default
        // title and the /subscription route.
        context.sendBroadcast(Intent(context, NexomRenewalReminderReceiver::class.java).setAction(NexomRenewalReminderReceiver.ACTION_RENEWAL_ALARM))
        idle()

        val notification = shadowOf(context.getSystemService(NotificationManager::class.java)).getNotification(71001)
        assertEquals("Kifurushi chako cha NEXOM", notification.extras.getString(Notification.EXTRA_TITLE))
        assertEquals("/subscription", shadowOf(notification.contentIntent).savedIntent.getStringExtra("targetRoute"))
    }

    @Test
    fun bootThroughTheManifestSetsTheStoredRemindersAgain() {
        NexomRenewalReminderReceiver.scheduleAll(context, listOf(reminder(71001, later), reminder(71002, later + 1)))
        // A reboot drops every alarm.
        while (alarms.nextScheduledAlarm != null) continue

        // Sent without a component, so it reaches only receivers the manifest registers for this
        // action.
        context.sendBroadcast(Intent(Intent.ACTION_BOOT_COMPLETED))
        idle()

        assertEquals(setOf(later, later + 1), alarms.scheduledAlarms.map { it.triggerAtMs }.toSet())
    }

    @Test
    fun restoreSkipsPastUntitledAndUnnumberedEntries() {
        // Written straight to preferences without calling scheduleAll. Only the first entry is
        // complete and in the future, and its empty body is still accepted. The other entries are
        // in the past, have an empty title, lack an id, or are not an object.
        prefs.edit().putString("scheduled_alarms_json", """[
            {"id": 71001, "triggerAtMillis": $later, "title": "a", "body": ""},
            {"id": 71002, "triggerAtMillis": 1000, "title": "b", "body": "x"},
            {"id": 71003, "triggerAtMillis": $later, "title": "", "body": "x"},
            {"triggerAtMillis": $later, "title": "c", "body": "x"},
            "not a reminder"
        ]""").commit()

        context.sendBroadcast(Intent(Intent.ACTION_MY_PACKAGE_REPLACED))
        idle()

        assertEquals(listOf(later), alarms.scheduledAlarms.map { it.triggerAtMs })
    }
}
