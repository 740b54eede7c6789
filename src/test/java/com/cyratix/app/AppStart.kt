/*
 * Starts the app under Robolectric, as Android does: the launcher activity from the icon, then the
 * TV player with the extras of a JSON file (-Dextras=..., tv-player.json by default). It saves the
 * player's screen, and a dialog that shows over it, as PNGs under target/. Not in the default run.
 */
package com.cyratix.app

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.view.View
import org.json.JSONObject
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowDialog
import java.io.File

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w960dp-h540dp-land")
class AppStart {
    @Test
    fun start() {
        val app = RuntimeEnvironment.getApplication()
        val launch = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        @Suppress("UNCHECKED_CAST")
        val launcher = Class.forName(launch.component!!.className) as Class<Activity>
        println("Started ${Robolectric.buildActivity(launcher, launch).setup().get().javaClass.name}")

        val extras = JSONObject(File(System.getProperty("extras", "tv-player.json")).readText())
        val intent = Intent(app, TvPlayerActivity::class.java)
        for (key in extras.keys()) {
            when (val value = extras.get(key)) {
                is Int -> intent.putExtra(key, value)
                is Boolean -> intent.putExtra(key, value)
                else -> intent.putExtra(key, value.toString())
            }
        }
        val player = Robolectric.buildActivity(TvPlayerActivity::class.java, intent).setup().get()
        shadowOf(Looper.getMainLooper()).idle()
        println("Started ${player.javaClass.name} at episode index ${player.currentEpisodeIndex}")
        save(player.window.decorView, "target/tv-player.png")
        ShadowDialog.getLatestDialog()?.takeIf { it.isShowing }?.let { save(it.window!!.decorView, "target/tv-player-dialog.png") }
    }

    private fun save(view: View, path: String) {
        val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        view.draw(Canvas(bitmap))
        File(path).outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("Saved $path")
    }
}
