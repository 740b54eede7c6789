/*
 * Checks that the app's launcher entry resolves to the Flutter host activity, and that Robolectric
 * can create that activity and bring it to the resumed stage.
 */
package com.cyratix.app

import androidx.test.runner.lifecycle.ActivityLifecycleMonitorRegistry
import androidx.test.runner.lifecycle.Stage
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class LauncherTest {
    @Test
    fun iconOpensTheFlutterHost() {
        val app = RuntimeEnvironment.getApplication()
        val launch = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        // The launch intent comes from the merged manifest, so this fails if another activity
        // takes the launcher entry.
        assertEquals("com.company.mkekapro.MainActivity", launch.component!!.className)

        // setup() runs the host through create, start and resume in turn.
        val host = Robolectric.buildActivity(com.company.mkekapro.MainActivity::class.java, launch).setup().get()

        assertEquals(Stage.RESUMED, ActivityLifecycleMonitorRegistry.getInstance().getLifecycleStageOf(host))
    }
}
