/*
 * Schedules renewal reminders as operating-system alarms and turns each alarm into a high-priority
 * notification that opens the app at a route. A caller passes reminder maps to scheduleAll, which
 * clears earlier alarms, sets one alarm per valid future reminder and saves those same reminders
 * as a JSON array in private SharedPreferences. When the receiver later gets a boot or
 * package-replaced broadcast, it reads that array back and sets the alarms again. When an alarm
 * fires, its intent extras are read and passed to showRenewalNotification, which makes sure the
 * channel exists before posting. The id of each reminder is used three ways: as the alarm
 * PendingIntent request code, as the launch PendingIntent request code and as the notification id.
 */
package com.cyratix.app

import android.app.AlarmManager
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.media.AudioAttributes
import android.media.RingtoneManager
import android.os.Build
import androidx.core.app.NotificationCompat
import com.company.mkekapro.MainActivity
import org.json.JSONArray
import org.json.JSONObject

/**
 * Native Android AlarmManager + BroadcastReceiver for Nexom Movie Alerts & Notifications.
 *
 * - Schedules allow-while-idle OS alarms for renewal reminders.
 * - Stores the latest schedule details in SharedPreferences to reschedule
 *   alarms automatically on boot and after package updates.
 */
class NexomRenewalReminderReceiver : BroadcastReceiver() {

    override fun onReceive(context: Context, intent: Intent) {
        // Broadcasts without an action are ignored, so only the boot, update and alarm actions
        // below do anything.
        val action = intent.action ?: return

        // Handle boot, locked boot, and package update events to reschedule alarms
        if (action == Intent.ACTION_LOCKED_BOOT_COMPLETED || 
            action == Intent.ACTION_BOOT_COMPLETED || 
            action == Intent.ACTION_MY_PACKAGE_REPLACED) {
            // Alarms do not survive a reboot or reinstall, so the stored list is the only source
            // for restoring them.
            rescheduleFromPrefs(context)
            return
        }

        // Handle the alarm trigger notification
        if (action == ACTION_RENEWAL_ALARM) {
            // Each extra falls back to a default if it is missing. For example, an alarm intent
            // without "targetRoute" still opens "/subscription".
            val id = intent.getIntExtra("id", 71001)
            val title = intent.getStringExtra("title") ?: "Kifurushi chako cha NEXOM"
            val body = intent.getStringExtra("body") ?: "Lipia sasa uendelee kutazama filamu na tamthilia mpya."
            val targetRoute = intent.getStringExtra("targetRoute") ?: "/subscription"

            // The same id becomes the notification id, so a later alarm with the same id replaces
            // the notification that is showing instead of adding a second one.
            showRenewalNotification(context, id, title, body, targetRoute)
        }
    }

    // =========================================================================
    // STATIC SCHEDULING METHODS
    // =========================================================================

    companion object {
        /**
         * The receiver uses this action both to build the alarm intents and to recognise them in
         * onReceive, so the two must match.
         */
        const val ACTION_RENEWAL_ALARM = "com.cyratix.app.ACTION_RENEWAL_ALARM"
        private const val PREFS_NAME = "nexom_renewal_alarms_v1"
        /**
         * This key holds the JSON array that scheduleAll writes, cancelAll removes and
         * rescheduleFromPrefs reads.
         */
        private const val KEY_ALARMS_JSON = "scheduled_alarms_json"

        // Channel config for movie alerts
        private const val CHANNEL_ID = "nexom_alerts_channel_v1"
        /**
         * A channel's sound, vibration and importance are fixed once the system has created it, so
         * changes to the channel setup affect only installs where CHANNEL_ID has not been
         * registered yet.
         */
        private const val CHANNEL_NAME = "Nexom Movie Alerts & Notifications"

        // Reserved alarm IDs used to find/cancel PendingIntents when clearing schedules.
        private val KNOWN_ALARM_IDS = intArrayOf(71001, 71002, 71003)

        /**
         * Cancel previously scheduled alarms and create a new set from the given reminder maps.
         */
        fun scheduleAll(context: Context, reminders: List<Map<String, Any?>>) {
            // cancelAll also deletes the stored list, so the prefs only ever hold the reminders
            // from the current call. If the AlarmManager lookup on the next lines fails, the
            // method returns with the old alarms cancelled and nothing stored.
            cancelAll(context)
            val nowMs = System.currentTimeMillis()
            val prefsArr = JSONArray()
            val manager = context.getSystemService(Context.ALARM_SERVICE) as? AlarmManager ?: return

            for (reminder in reminders) {
                // A reminder with a missing or wrongly typed id, trigger time, title or body is
                // skipped. Any Number type is accepted, and toInt/toLong truncate, so an id of
                // 71001.0 becomes 71001.
                val id = (reminder["id"] as? Number)?.toInt() ?: continue
                val triggerAtMs = (reminder["triggerAtMillis"] as? Number)?.toLong() ?: continue
                val title = (reminder["title"] as? String)?.trim() ?: continue
                val body = (reminder["body"] as? String)?.trim() ?: continue
                val targetRoute = (reminder["targetRoute"] as? String)?.trim() ?: "/subscription"

                // Check if time is valid in the future (more than 5 seconds ahead)
                if (triggerAtMs > nowMs + 5000) {
                    // Two reminders with the same id share one PendingIntent, so the later one
                    // replaces the earlier alarm. Both are still saved to the prefs.
                    scheduleSingleAlarm(context, manager, id, triggerAtMs, title, body, targetRoute)
                    
                    // Save to boot recovery preferences
                    val alarmObj = JSONObject()
                    alarmObj.put("id", id)
                    alarmObj.put("triggerAtMillis", triggerAtMs)
                    alarmObj.put("title", title)
                    alarmObj.put("body", body)
                    alarmObj.put("targetRoute", targetRoute)
                    prefsArr.put(alarmObj)
                }
            }

            // Persist backups
            context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
                .edit()
                .putString(KEY_ALARMS_JSON, prefsArr.toString())
                .apply()
        }

        /**
         * Cancel alarms with the known IDs and clear the stored schedule.
         */
        fun cancelAll(context: Context) {
            val manager = context.getSystemService(Context.ALARM_SERVICE) as? AlarmManager
            
            if (manager != null) {
                // Reconstruct PendingIntents using the fixed constant IDs to cancel them
                for (id in KNOWN_ALARM_IDS) {
                    val intent = Intent(context, NexomRenewalReminderReceiver::class.java).apply {
                        action = ACTION_RENEWAL_ALARM
                    }
                    // FLAG_NO_CREATE makes this call return null when no matching PendingIntent
                    // exists instead of creating one. Matching ignores extras, so this bare intent
                    // finds the ones built in scheduleSingleAlarm with the same request code.
                    val pendingIntent = PendingIntent.getBroadcast(
                        context,
                        id,
                        intent,
                        PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_NO_CREATE
                    )
                    if (pendingIntent != null) {
                        manager.cancel(pendingIntent)
                        // Cancelling the PendingIntent as well as the alarm means a later
                        // FLAG_NO_CREATE lookup for this id returns null.
                        pendingIntent.cancel()
                    }
                }
            }

            // Clear backup list
            context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
                .edit()
                .remove(KEY_ALARMS_JSON)
                .apply()
        }

        /**
         * Helper to set an individual allow-while-idle alarm.
         */
        private fun scheduleSingleAlarm(
            context: Context,
            alarmManager: AlarmManager,
            id: Int,
            triggerAtMs: Long,
            title: String,
            body: String,
            targetRoute: String
        ) {
            val intent = Intent(context, NexomRenewalReminderReceiver::class.java).apply {
                action = ACTION_RENEWAL_ALARM
                putExtra("id", id)
                putExtra("title", title)
                putExtra("body", body)
                putExtra("targetRoute", targetRoute)
            }

            // FLAG_UPDATE_CURRENT puts the new extras into an existing PendingIntent for this id,
            // so the alarm delivers the latest title, body and route.
            val pendingIntent = PendingIntent.getBroadcast(
                context,
                id,
                intent,
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
            )

            // Setting an alarm with an equal PendingIntent replaces any alarm already set with it,
            // so repeated calls do not stack alarms for one id.
            try {
                // Allow-while-idle so the alarm can fire during Doze mode.
                alarmManager.setAndAllowWhileIdle(
                    AlarmManager.RTC_WAKEUP,
                    triggerAtMs,
                    pendingIntent
                )
            } catch (e: Exception) {
                // Fall back to standard alarm scheduling if allow-while-idle scheduling fails
                try {
                    // If the fallback also throws, the failure is swallowed, and the reminder
                    // stays in the prefs even though no alarm was set.
                    alarmManager.set(AlarmManager.RTC_WAKEUP, triggerAtMs, pendingIntent)
                } catch (ignored: Exception) {}
            }
        }

        /**
         * Reschedule all stored alarms after boot/reboot via SharedPreferences.
         */
        private fun rescheduleFromPrefs(context: Context) {
            val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
            // If nothing is stored, for example after cancelAll, there is nothing to restore and
            // the method returns at once.
            val jsonStr = prefs.getString(KEY_ALARMS_JSON, null) ?: return
            val manager = context.getSystemService(Context.ALARM_SERVICE) as? AlarmManager ?: return
            val nowMs = System.currentTimeMillis()

            try {
                val arr = JSONArray(jsonStr)
                for (i in 0 until arr.length()) {
                    val obj = arr.getJSONObject(i)
                    // The opt* defaults make incomplete entries fail the check below instead of
                    // throwing an exception.
                    val id = obj.optInt("id", -1)
                    val triggerAtMs = obj.optLong("triggerAtMillis", 0L)
                    val title = obj.optString("title", "")
                    val body = obj.optString("body", "")
                    val targetRoute = obj.optString("targetRoute", "/subscription")

                    // Entries whose time passed while the device was off are skipped, and the
                    // stored list is not rewritten, so those entries stay in storage without an
                    // alarm. An empty body is allowed here, but an empty title is not.
                    if (id > 0 && triggerAtMs > nowMs + 5000 && title.isNotEmpty()) {
                        scheduleSingleAlarm(context, manager, id, triggerAtMs, title, body, targetRoute)
                    }
                }
            } catch (ignored: Exception) {}
        }
    }

    // =========================================================================
    // RUNTIME NOTIFICATION DISPLAY METHOD
    // =========================================================================

    /**
     * Android 8+ Notification Setup configured for movie alerts and renewal alerts.
     */
    private fun ensureChannel(context: Context, notificationManager: NotificationManager) {
        // Channels exist only from API 26. Below that, the notification uses the builder's own
        // priority and defaults.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return

        val soundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION)
        val audioAttributes = AudioAttributes.Builder()
            .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
            .setUsage(AudioAttributes.USAGE_NOTIFICATION)
            .build()

        val channel = NotificationChannel(
            CHANNEL_ID,
            CHANNEL_NAME,
            NotificationManager.IMPORTANCE_HIGH
        ).apply {
            description = "Taarifa za filamu mpya na ukumbusho wa kifurushi cha NEXOM"
            enableLights(true)
            lightColor = Color.parseColor("#E50914") // Cinema red
            enableVibration(true)
            vibrationPattern = longArrayOf(0, 250, 200, 250)
            setSound(soundUri, audioAttributes)
            lockscreenVisibility = Notification.VISIBILITY_PUBLIC
        }

        // Calling this with an existing channel id does not reset the user's changes to that
        // channel, so it is called before every notification.
        notificationManager.createNotificationChannel(channel)
    }

    private fun showRenewalNotification(context: Context, id: Int, title: String, body: String, targetRoute: String) {
        val notificationManager = context.getSystemService(Context.NOTIFICATION_SERVICE) as? NotificationManager ?: return
        ensureChannel(context, notificationManager)

        // Intent to launch the app directly to the targetRoute (e.g. /subscription)
        val launchIntent = Intent(context, MainActivity::class.java).apply {
            // CLEAR_TOP together with SINGLE_TOP sends the route to a MainActivity that is already
            // running instead of stacking a new copy on top of it.
            flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP
            putExtra("targetRoute", targetRoute)
        }

        // Using the reminder id as the request code keeps a separate launch intent, each with its
        // own targetRoute, for each reminder.
        val pendingIntent = PendingIntent.getActivity(
            context,
            id,
            launchIntent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )

        // Retrieve application launcher icon dynamically
        var iconRes = context.resources.getIdentifier("ic_launcher", "mipmap", context.packageName)
        // getIdentifier returns 0 when no such resource exists, and a small icon is required, so
        // the system info icon is used instead.
        if (iconRes == 0) {
            iconRes = android.R.drawable.ic_dialog_info
        }

        val builder = NotificationCompat.Builder(context, CHANNEL_ID)
            .setSmallIcon(iconRes)
            .setContentTitle(title)
            .setContentText(body)
            .setStyle(NotificationCompat.BigTextStyle().bigText(body))
            .setPriority(NotificationCompat.PRIORITY_HIGH)
            .setCategory(NotificationCompat.CATEGORY_REMINDER)
            .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
            .setAutoCancel(true)
            .setColor(Color.parseColor("#E50914"))
            .setDefaults(NotificationCompat.DEFAULT_ALL)
            .setContentIntent(pendingIntent)
            .addAction(0, "Lipia Sasa", pendingIntent)

        try {
            // If posting throws a SecurityException, such as when notification permission is
            // refused, the reminder is dropped without retrying.
            notificationManager.notify(id, builder.build())
        } catch (ignored: SecurityException) {
            // Notification permission rejection
        }
    }
}
