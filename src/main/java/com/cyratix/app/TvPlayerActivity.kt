/*
 * TV player that the Flutter side starts with a series' episodes. The intent carries "episodes", a
 * JSON array of {episodeNumber, title, videoUrl}, the "currentEpisodeIndex" to start at, and the
 * "isFreePreview" and "isAdmin" flags. The screen is a VideoView with one button that opens the
 * episode picker, whose rows EpisodeListAdapter builds. An episode that free preview locks is not
 * played: the VIP paywall is shown instead, and its button opens MainActivity at /subscription.
 */
package com.cyratix.app

import android.app.Activity
import android.app.Dialog
import android.content.Intent
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.GradientDrawable
import android.net.Uri
import android.os.Bundle
import android.view.Gravity
import android.view.ViewGroup
import android.widget.Button
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ListView
import android.widget.TextView
import android.widget.VideoView
import com.company.mkekapro.MainActivity
import org.json.JSONArray

class TvPlayerActivity : Activity() {

    data class EpisodeData(val episodeNumber: Int, val title: String, val videoUrl: String)

    private val episodes = ArrayList<EpisodeData>()
    private lateinit var videoView: VideoView

    var currentEpisodeIndex = 0
        private set
    // A missing flag keeps the free-preview lock in force.
    var isFreePreview = true
        private set
    var isAdmin = false
        private set

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val arr = JSONArray(intent.getStringExtra("episodes") ?: "[]")
        for (i in 0 until arr.length()) {
            val obj = arr.getJSONObject(i)
            episodes.add(EpisodeData(obj.optInt("episodeNumber", i + 1), obj.optString("title", ""), obj.optString("videoUrl", "")))
        }
        currentEpisodeIndex = intent.getIntExtra("currentEpisodeIndex", 0)
        isFreePreview = intent.getBooleanExtra("isFreePreview", true)
        isAdmin = intent.getBooleanExtra("isAdmin", false)

        videoView = VideoView(this)
        val btnEpisodes = button("Sehemu Zote", Color.WHITE, "#FF5722") { showEpisodesDialog() }
        setContentView(FrameLayout(this).apply {
            setBackgroundColor(Color.parseColor("#0D0A1A"))
            addView(videoView, FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, Gravity.CENTER))
            addView(btnEpisodes, FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.TOP or Gravity.END).apply { setMargins(24, 24, 24, 24) })
        })

        if (currentEpisodeIndex in episodes.indices) {
            if (isLockedPreview(currentEpisodeIndex)) {
                showLockedEpisodesPaywallDialog()
            } else {
                switchEpisode(currentEpisodeIndex)
            }
        }
    }

    fun isLockedPreview(position: Int) = isFreePreview && !isAdmin && position != 0

    private fun showEpisodesDialog() {
        val dialog = Dialog(this, android.R.style.Theme_DeviceDefault_Dialog_NoActionBar)
        val list = ListView(this).apply {
            setBackgroundColor(Color.parseColor("#0D0A1A"))
            divider = ColorDrawable(Color.TRANSPARENT)
            dividerHeight = 8
        }
        list.adapter = EpisodeListAdapter(this, dialog, episodes)
        dialog.setContentView(list)
        dialog.show()
        // Full width, so that each row's title weight pushes its badge to the right edge.
        dialog.window!!.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
    }

    fun switchEpisode(position: Int) {
        currentEpisodeIndex = position
        videoView.setVideoURI(Uri.parse(episodes[position].videoUrl))
        videoView.start()
    }

    fun showLockedEpisodesPaywallDialog() {
        val dialog = Dialog(this, android.R.style.Theme_DeviceDefault_Dialog_NoActionBar)
        val density = resources.displayMetrics.density
        val lock = ImageView(this).apply {
            setImageDrawable(WhiteLockOutlineDrawable(density, (56 * density).toInt()))
        }
        val message = TextView(this).apply {
            text = "Sehemu hii ni ya wanachama wa VIP. Lipia kifurushi uendelee kutazama."
            textSize = 15f
            setTextColor(Color.WHITE)
            gravity = Gravity.CENTER
            setPadding(0, 18, 0, 18)
        }
        val btnPay = button("Lipia Sasa", Color.BLACK, "#FFD700") {
            startActivity(Intent(this, MainActivity::class.java).putExtra("targetRoute", "/subscription"))
            dialog.dismiss()
        }
        dialog.setContentView(LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            gravity = Gravity.CENTER_HORIZONTAL
            setPadding(36, 36, 36, 36)
            background = GradientDrawable().apply {
                setColor(Color.parseColor("#161226"))
                setStroke(1, Color.parseColor("#FFD700"))
            }
            addView(lock)
            addView(message)
            addView(btnPay)
        })
        dialog.show()
    }

    private fun button(label: String, textColor: Int, fill: String, onClick: () -> Unit) = Button(this).apply {
        text = label
        setTextColor(textColor)
        setTypeface(null, Typeface.BOLD)
        background = GradientDrawable().apply {
            setColor(Color.parseColor(fill))
            cornerRadius = 16f
        }
        // A white outline shows which button the remote's focus is on, as on the picker's rows.
        setOnFocusChangeListener { _, hasFocus -> (background as GradientDrawable).setStroke(if (hasFocus) 3 else 0, Color.WHITE) }
        setOnClickListener { onClick() }
    }
}
