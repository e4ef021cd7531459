/*
 * Shows a caller info card, built from a JSON object's fields, as a system overlay window at the
 * top of the screen, and removes it on request. show and hide post their work to the main looper,
 * and show first removes any current card, so the shared view field tracks at most one attached
 * window. buildAndShow assembles the card, attaches a touch listener that tells a tap from a
 * horizontal swipe, and adds the root layout to the WindowManager. A tap launches MainActivity
 * with a path extra and a swipe animates the card away; both end in hideNow, which clears view
 * before removing the window.
 */
package com.lanmevio.callerid

import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.graphics.PixelFormat
import android.graphics.Typeface
import android.graphics.drawable.Drawable
import android.graphics.drawable.GradientDrawable
import android.graphics.drawable.LayerDrawable
import android.os.Handler
import android.os.Looper
import android.text.Spannable
import android.text.SpannableStringBuilder
import android.text.style.RelativeSizeSpan
import android.util.DisplayMetrics
import android.view.Gravity
import android.view.MotionEvent
import android.view.VelocityTracker
import android.view.View
import android.view.ViewConfiguration
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.LinearLayout
import android.widget.TextView
import org.json.JSONObject

// Persistent dealer info card. No auto-dismiss: it stays until replaced, tapped or swiped away.
object Overlay {
    /**
     * Handler on the main looper, so show and hide reach the window manager on the main thread
     * whichever thread calls them.
     */
    private val main = Handler(Looper.getMainLooper())
    /**
     * Root layout currently attached to the window manager, or null when nothing is shown or the
     * add failed.
     */
    private var view: View? = null

    fun show(ctx: Context, d: JSONObject) {
        // Removing first means a second show replaces the card instead of stacking another window.
        main.post { hideNow(ctx); buildAndShow(ctx, d) }
    }

    /**
     * Converts dp to pixels, truncating: 18 dp at density 2.75 is 49.5, stored as 49.
     */
    private fun dp(dm: DisplayMetrics, v: Int): Int = (v * dm.density).toInt()

    private fun bold(ctx: Context, text: CharSequence, sp: Float, color: Int = Color.WHITE) =
        TextView(ctx).apply {
            this.text = text
            textSize = sp
            setTextColor(color)
            // Keeps the view's current typeface family and only adds bold.
            setTypeface(typeface, Typeface.BOLD)
            // Solid-fill text sitting directly on the card mostly dissolves into it;
            // a soft dark shadow outlines it.
            setShadowLayer(3f, 0f, 1.5f, Color.parseColor("#59000000"))
        }

    private fun buildAndShow(ctx: Context, d: JSONObject) {
        // Everything is built from the application context, which is also what hideNow uses to
        // reach the window manager.
        val app = ctx.applicationContext
        val dm = app.resources.displayMetrics

        // Card: saffron gradient + frosted-glass sheen
        val r = 22f * dm.density
        // Corner radius r is shared with the sheen layer's top corners so both outlines line up.
        val gradient = GradientDrawable(GradientDrawable.Orientation.TL_BR, intArrayOf(
            Color.parseColor("#FF9A3D"), Color.parseColor("#F76707"), Color.parseColor("#D9480F")
        )).apply {
            cornerRadius = r
            setStroke(dp(dm, 1), Color.parseColor("#66FFFFFF"))
        }
        val shine = GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, intArrayOf(
            Color.parseColor("#73FFFFFF"), Color.parseColor("#1AFFFFFF"), Color.TRANSPARENT
        )).apply { cornerRadii = floatArrayOf(r, r, r, r, 0f, 0f, 0f, 0f) }
        val bg = LayerDrawable(arrayOf<Drawable>(gradient, shine)).apply {
            // The sheen layer is inset 2 dp on the left, top and right (none at the bottom), sits
            // inside the 1 dp stroke, is 72 dp tall and is pinned to the top, so it covers only
            // the upper band.
            setLayerInset(1, dp(dm, 2), dp(dm, 2), dp(dm, 2), 0)
            setLayerHeight(1, dp(dm, 72))
            setLayerGravity(1, Gravity.TOP)
        }

        val card = LinearLayout(app).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(dp(dm, 18), dp(dm, 14), dp(dm, 18), dp(dm, 14))
            background = bg
            elevation = dp(dm, 10).toFloat()
            isClickable = true
            // Spoken description of the whole caller card.
            contentDescription = "Caller card. Tap to open Acme DDS. Swipe left or right to close."
        }

        // Name (phone smaller, same weight as the rest of the body text)
        card.addView(bold(app, SpannableStringBuilder(d.optString("name")).apply {
            // optString returns an empty string for a missing key, so the blank check also skips
            // an absent phone.
            val phone = d.optString("phone")
            if (phone.isNotBlank()) {
                // start is taken before appending, so the span covers exactly "  (phone)" and
                // shrinks it to 0.58 of 22 sp, about 12.8 sp.
                val start = length
                append("  (").append(phone).append(")")
                setSpan(RelativeSizeSpan(0.58f), start, length,
                    Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
            }
        }, 22f))
        // Local helper that adds nothing for a blank string, so missing fields leave no empty
        // rows; each row gets 4 dp of top padding.
        fun line(s: String) {
            if (s.isNotBlank()) card.addView(bold(app, s, 15f).apply {
                setPadding(0, dp(dm, 4), 0, 0)
            })
        }
        line(d.optString("depot"))
        line(d.optString("dealer"))
        if (d.optString("stage").isNotBlank()) line("Stage: " + d.optString("stage"))
        if (d.optString("last_call").isNotBlank()) {
            // "Last call" as a pill so its color keeps the traffic-light meaning on
            // any card shade.
            val tone = when (d.optString("last_call_tone")) {
                "ok" -> "#1B8A3A"; "neutral" -> "#C75F00"; "bad" -> "#C92A2A"
                else -> "#555555"
            }
            // Any tone other than the three known ones, including a missing one, falls back to
            // grey text.
            val chip = bold(app, "Last call: " + d.optString("last_call"), 13f,
                Color.parseColor(tone)).apply {
                // Clears the shadow that bold() added.
                setShadowLayer(0f, 0f, 0f, Color.TRANSPARENT)  // dark text on light chip
                setPadding(dp(dm, 12), dp(dm, 5), dp(dm, 12), dp(dm, 5))
                background = GradientDrawable().apply {
                    setColor(Color.parseColor("#F2FFFFFF")); cornerRadius = dp(dm, 14).toFloat()
                }
            }
            // WRAP_CONTENT width keeps the pill as wide as its text instead of stretching across
            // the vertical layout.
            card.addView(chip, LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT).apply {
                topMargin = dp(dm, 10)
            })
        }

        // Tap → open app / dealer page. Swipe horizontally → dismiss.
        val slop = ViewConfiguration.get(app).scaledTouchSlop
        // Gesture state lives in the listener's closure and is reset on each ACTION_DOWN.
        var downX = 0f; var downY = 0f
        var dragging = false; var vt: VelocityTracker? = null
        card.setOnTouchListener { v, e ->
            when (e.actionMasked) {
                MotionEvent.ACTION_DOWN -> {
                    downX = e.rawX; downY = e.rawY; dragging = false
                    v.animate().cancel()
                    // Recycles any tracker left by a gesture that never reached UP or CANCEL
                    // before obtaining a new one.
                    vt?.recycle(); vt = VelocityTracker.obtain().also { it.addMovement(e) }
                    true
                }
                MotionEvent.ACTION_MOVE -> {
                    vt?.addMovement(e)
                    val dx = e.rawX - downX
                    // Dragging starts only once horizontal movement passes the touch slop and
                    // exceeds vertical movement; once set, it stays set until the next DOWN.
                    if (!dragging && Math.abs(dx) > slop && Math.abs(dx) > Math.abs(e.rawY - downY))
                        dragging = true
                    if (dragging) {
                        card.translationX = dx
                        // Fade with drag distance so swiping feels like sliding away.
                        card.alpha = 1f - Math.min(0.75f, Math.abs(dx) / (card.width * 1.3f))
                    }
                    true
                }
                MotionEvent.ACTION_UP -> {
                    // Units of 1000 give pixels per second, so the 900 threshold below is 900
                    // px/s.
                    vt?.addMovement(e); vt?.computeCurrentVelocity(1000)
                    val vx = vt?.xVelocity ?: 0f
                    vt?.recycle(); vt = null
                    val dx = e.rawX - downX
                    if (dragging) {
                        // Dismisses past 30% of the width or on a fling above 900 px/s: width 1000
                        // and dx 350 dismisses, while dx 200 at 500 px/s snaps back. The direction
                        // comes from the sign of dx, not from the velocity.
                        if (Math.abs(dx) > card.width * 0.3f || Math.abs(vx) > 900f) {
                            val dir = if (dx >= 0) 1f else -1f
                            card.animate().translationX(dir * card.width * 1.3f).alpha(0f)
                                .setDuration(170).withEndAction { hideNow(app) }.start()
                        } else {
                            card.animate().translationX(0f).alpha(1f).setDuration(150).start()
                        }
                    } else if (Math.abs(e.rawY - downY) <= slop) {
                        openDds(d, app)
                    }
                    true
                }
                MotionEvent.ACTION_CANCEL -> {
                    vt?.recycle(); vt = null
                    // A cancelled gesture returns the card to its resting position and full
                    // opacity.
                    card.animate().translationX(0f).alpha(1f).setDuration(150).start()
                    true
                }
                else -> false
            }
        }

        val root = LinearLayout(app).apply {
            setPadding(dp(dm, 10), dp(dm, 30), dp(dm, 10), 0)
            addView(card, LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT))
        }

        // Full-width window sized to its content. FLAG_NOT_FOCUSABLE leaves key input and focus to
        // the windows beneath.
        val wmLP = WindowManager.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT,
            WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY,
            WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE or
            WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN, PixelFormat.TRANSLUCENT
        ).apply { gravity = Gravity.TOP }

        // If addView throws, view stays null, so hideNow has nothing to remove.
        try {
            (app.getSystemService(Context.WINDOW_SERVICE) as WindowManager).addView(root, wmLP)
            view = root
        } catch (_: Exception) { view = null }
    }

    private fun openDds(d: JSONObject, ctx: Context) {
        val url = d.optString("open_url")
        val intent = Intent(ctx, MainActivity::class.java).apply {
            // NEW_TASK is required to start an activity from a non-activity context; SINGLE_TOP
            // reuses the activity if it is already on top.
            addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_SINGLE_TOP)
            // Pass the page path relative to the DDS base URL.
            if (url.isNotBlank())
                // The "go" extra is the URL with the fixed base prefix and any leading slashes
                // removed; a URL without that prefix passes through otherwise unchanged.
                putExtra("go", url.removePrefix("https://erp.acme.example/dds").trimStart('/'))
        }
        ctx.startActivity(intent)
        // The card is removed right after the launch.
        hideNow(ctx)
    }

    /**
     * Posted like show, so the two run in the order they were called.
     */
    fun hide(ctx: Context) { main.post { hideNow(ctx) } }

    private fun hideNow(ctx: Context) {
        // Clears the field before removing, so a repeated call finds null and returns.
        val v = view ?: return; view = null
        try { (ctx.applicationContext.getSystemService(Context.WINDOW_SERVICE)
            as WindowManager).removeView(v) } catch (_: Exception) {}
    }
}
