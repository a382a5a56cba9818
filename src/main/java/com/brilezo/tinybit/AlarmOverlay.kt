/*
 * Shows a full-screen alarm window drawn over other apps, with the alarm's time, date and title, a
 * rocking clock icon and a stop button. The constructor inflates the layout, fills it from the
 * constructor arguments and starts the animation, but adds nothing to the screen. show() stores
 * the callback and attaches the view through the window manager. The stop button leads to
 * dismiss(), which stops the animation, detaches the view and then calls the stored callback, so
 * the callback is only reached if show() ran first.
 */
package com.brilezo.tinybit

import android.animation.ObjectAnimator
import android.content.Context
import android.graphics.PixelFormat
import android.os.Build
import android.util.Log
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.Button
import android.widget.TextView
import androidx.appcompat.widget.AppCompatImageView
import androidx.core.content.res.ResourcesCompat
import java.text.SimpleDateFormat
import java.util.Calendar

class AlarmOverlay(private val context: Context, private val alarmId: Int, private val title: String, private val body: String, private val time: Long) {

    /**
     * Called from dismiss() after removal has been attempted, even when removal threw.
     */
    interface AlarmAction {
        fun onDismiss()
    }

    /**
     * "hh" gives a 12-hour clock with no marker, so init appends an AM or PM label, e.g. 14:05
     * becomes "02:05" plus the PM label; both formatters use the default locale and time zone.
     */
    private val timeFormatter = SimpleDateFormat("hh:mm")
    private val dateFormatter = SimpleDateFormat("dd-MM-yyyy")

    private var action: AlarmAction? = null
    private var clockAnimator: ObjectAnimator? = null

    /**
     * TYPE_APPLICATION_OVERLAY is the overlay type from API 26 on, and TYPE_PHONE is used below
     * that; FLAG_NOT_FOCUSABLE keeps the window from taking key input focus.
     */
    private val layoutParams: WindowManager.LayoutParams = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
        WindowManager.LayoutParams(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY, WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE, PixelFormat.TRANSLUCENT)
    } else {
        WindowManager.LayoutParams(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.TYPE_PHONE, WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE, PixelFormat.TRANSLUCENT)
    }

    private val inflater: LayoutInflater = context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
    /**
     * Inflated with no root, so the window size comes only from layoutParams when show() adds the
     * view.
     */
    private val view: View = inflater.inflate(R.layout.alarm_screen, null)
    /**
     * Assigned at the end of init, after the view is filled in.
     */
    private val windowManager: WindowManager

    init {
        val nunitoRegular = ResourcesCompat.getFont(context, R.font.nunito_regular_android)
        val nunitoSemiBold = ResourcesCompat.getFont(context, R.font.nunito_semi_bold_android)
        val nunitoBold = ResourcesCompat.getFont(context, R.font.nunito_bold_android)
        val nunitoMedium = ResourcesCompat.getFont(context, R.font.nunito_medium_android)

        val timeTextView: TextView = view.findViewById(R.id.timeTextView)
        val dateTextView: TextView = view.findViewById(R.id.dateTextView)
        val titleTextView: TextView = view.findViewById(R.id.titleTextView)
        val stopButton: Button = view.findViewById(R.id.stopButton)
        val clockImageView: AppCompatImageView = view.findViewById(R.id.clockImageView)

        timeTextView.typeface = nunitoBold
        dateTextView.typeface = nunitoRegular
        titleTextView.typeface = nunitoMedium
        stopButton.typeface = nunitoSemiBold

        stopButton.text = AlarmStrings.instance.getDismissLabel(context)

        // Converts the epoch millis in time to local calendar fields, which both the labels and
        // the AM/PM check read.
        val calendar = Calendar.getInstance()
        calendar.timeInMillis = time

        val labelTime = timeFormatter.format(calendar.time)
        val labelDate = dateFormatter.format(calendar.time)

        // The AM/PM field follows the 24-hour time, e.g. 09:30 gives AM and 21:30 gives PM.
        if (calendar.get(Calendar.AM_PM) == Calendar.AM) {
            timeTextView.text = "$labelTime ${AlarmStrings.instance.getAmLabel(context)}"
        } else {
            timeTextView.text = "$labelTime ${AlarmStrings.instance.getPmLabel(context)}"
        }

        dateTextView.text = labelDate
        titleTextView.text = title

        // The stop button is the only route to dismiss() in this class.
        stopButton.setOnClickListener { onStopClicked(it) }
        startClockAnimation(clockImageView)

        // Centered, although MATCH_PARENT already makes the window fill the screen.
        layoutParams.gravity = Gravity.CENTER
        windowManager = context.getSystemService(Context.WINDOW_SERVICE) as WindowManager
    }

    private fun onStopClicked(v: View) {
        dismiss()
    }

    // Rocks the clock icon back and forth until the overlay is dismissed
    private fun startClockAnimation(imageView: AppCompatImageView) {
        val animator = ObjectAnimator.ofFloat(imageView, "rotation", 0f, 20f, 0f, -20f, 0f)
        animator.repeatCount = ObjectAnimator.INFINITE
        animator.duration = 800
        animator.start()
        clockAnimator = animator
    }

    /**
     * The animator is cancelled first so it stops driving a view that is leaving the screen;
     * exceptions from removal are logged and swallowed, so onDismiss still runs.
     */
    private fun dismiss() {
        clockAnimator?.cancel()
        try {
            windowManager.removeView(view)
            view.invalidate()
            (view.parent as ViewGroup).removeAllViews()
        } catch (exc: Exception) {
            Log.d("Error", exc.toString())
        }
        action?.onDismiss()
    }

    fun show(alarmAction: AlarmAction) {
        // Each call replaces the callback, so only the latest caller hears of the dismissal.
        action = alarmAction
        try {
            // Only add the overlay if it is not attached yet
            if (view.windowToken == null) {
                if (view.parent == null) {
                    windowManager.addView(view, layoutParams)
                }
            }
        } catch (exc: Exception) {
            // Failures from addView are logged only, leaving the overlay off screen without the
            // caller being told.
            Log.d("Error", exc.toString())
        }
    }
}
