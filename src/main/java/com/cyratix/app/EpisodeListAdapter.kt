/*
 * Builds each row of an episode picker shown inside a dialog, taking the current episode, the
 * preview flags and the admin flag from the activity passed in. A row is the current episode, a
 * locked preview row or an ordinary row. That state sets its background, focus outline, title
 * colour, badge and what a click does. Clicking a row closes the dialog and then either switches
 * episode or opens the paywall through the activity.
 */
package com.cyratix.app

import android.app.Dialog
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.LinearLayout
import android.widget.TextView

class EpisodeListAdapter(
    private val activity: TvPlayerActivity,
    private val dialog: Dialog,
    items: ArrayList<TvPlayerActivity.EpisodeData>
) : ArrayAdapter<TvPlayerActivity.EpisodeData>(activity, 0, items) {

    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
        // A new row is built on every call and convertView is not reused, so each row's listeners
        // always see this position's flags.
        val ep = getItem(position)!!
        val isCurrent = (position == activity.currentEpisodeIndex)
        // Only the first episode stays open in free preview, unless the user is an admin. For
        // example, with isFreePreview true and isAdmin false, position 0 plays and positions 1
        // onward are locked.
        val isLockedPreview = activity.isLockedPreview(position)

        val itemLayout = LinearLayout(context).apply {
            orientation = LinearLayout.HORIZONTAL
            gravity = Gravity.CENTER_VERTICAL
            isFocusable = true
            setPadding(24, 18, 24, 18)

            background = GradientDrawable().apply {
                // The current-episode style is checked first, so a row that is both current and
                // locked is drawn as current.
                if (isCurrent) {
                    setColor(Color.parseColor("#FF5722"))
                    cornerRadius = 16f
                } else if (isLockedPreview) {
                    setColor(Color.parseColor("#161226"))
                    cornerRadius = 16f
                    setStroke(1, Color.parseColor("#33FFD700"))
                } else {
                    setColor(Color.parseColor("#221B3A"))
                    cornerRadius = 16f
                    setStroke(1, Color.parseColor("#33FFFFFF"))
                }
            }

            // On focus, the row gets a brighter fill and a 3 px outline, gold for locked rows and
            // white for the others. Losing focus rebuilds the same background set above.
            setOnFocusChangeListener { _, hasFocus ->
                if (hasFocus) {
                    background = GradientDrawable().apply {
                        val baseColor = if (isCurrent) Color.parseColor("#FF5722") else if (isLockedPreview) Color.parseColor("#251D42") else Color.parseColor("#332A55")
                        setColor(baseColor)
                        cornerRadius = 16f
                        setStroke(3, if (isLockedPreview) Color.parseColor("#FFD700") else Color.WHITE)
                    }
                } else {
                    background = GradientDrawable().apply {
                        if (isCurrent) {
                            setColor(Color.parseColor("#FF5722"))
                            cornerRadius = 16f
                        } else if (isLockedPreview) {
                            setColor(Color.parseColor("#161226"))
                            cornerRadius = 16f
                            setStroke(1, Color.parseColor("#33FFD700"))
                        } else {
                            setColor(Color.parseColor("#221B3A"))
                            cornerRadius = 16f
                            setStroke(1, Color.parseColor("#33FFFFFF"))
                        }
                    }
                }
            }

            setOnClickListener {
                // The dialog is dismissed before the activity acts, so the paywall or the new
                // episode is not shown under it.
                dialog.dismiss()
                if (isLockedPreview) {
                    activity.showLockedEpisodesPaywallDialog()
                } else {
                    activity.switchEpisode(position)
                }
            }
        }

        val tvTitle = TextView(context).apply {
            // An episode with an empty title falls back to a label built from its number alone.
            text = if (ep.title.isNotEmpty()) "Sehemu ${ep.episodeNumber}: ${ep.title}" else "Sehemu ya ${ep.episodeNumber}"
            textSize = 15f
            setTextColor(if (isLockedPreview) Color.parseColor("#8E8EA8") else Color.WHITE)
            setTypeface(null, if (isCurrent) Typeface.BOLD else Typeface.NORMAL)
            // A weight of 1 with a width of 0 lets the title take all the space the badge leaves,
            // which pushes the badge to the right edge.
            layoutParams = LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f)
        }
        itemLayout.addView(tvTitle)

        if (isCurrent) {
            val badge = TextView(context).apply {
                text = "▶ INACHEZA"
                textSize = 11f
                setTextColor(Color.BLACK)
                setTypeface(null, Typeface.BOLD)
                background = GradientDrawable().apply {
                    setColor(Color.WHITE)
                    cornerRadius = 10f
                }
                setPadding(14, 6, 14, 6)
            }
            itemLayout.addView(badge)
        } else if (isLockedPreview) {
            val lockedBadge = TextView(context).apply {
                text = "🔒 FUNGUA VIP"
                textSize = 11f
                setTextColor(Color.parseColor("#FFD700"))
                setTypeface(null, Typeface.BOLD)
                background = GradientDrawable().apply {
                    setColor(Color.parseColor("#26FFD700"))
                    cornerRadius = 10f
                    setStroke(1, Color.parseColor("#FFD700"))
                }
                setPadding(12, 6, 12, 6)
            }
            itemLayout.addView(lockedBadge)
        }

        return itemLayout
    }
}
