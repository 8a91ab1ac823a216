/*
 * Shows a circular close button that first displays a seconds countdown and then swaps to a close
 * or skip icon that accepts clicks. startCountdown builds a CloseTimerImpl, which writes each
 * tick's remaining seconds into timerView and calls showCloseButton when it finishes. A click
 * listener set earlier is stored and only attached once the icon is visible. The nested CloseTimer
 * saves the remaining milliseconds on each tick, so cancelling and then starting again resumes the
 * countdown rather than restarting it.
 */
package io.voodoo.ads.sdk.ui.views.commun

import android.content.Context
import android.os.CountDownTimer
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import io.voodoo.ads.sdk.R
import kotlin.jvm.JvmOverloads

class CloseButton @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0) : FrameLayout(context, attrs, defStyleAttr) {
    private var clickListener: OnClickListener? = null
    private lateinit var closeImage: ImageView
    /**
     * Internal so the timer subclass can write the countdown digits.
     */
    internal lateinit var timerView: TextView
    private var closeTimer: CloseTimer? = null
    private var skipEnabled = false
    private fun initViews() {
        val view = LayoutInflater.from(context).inflate(R.layout.va__view_button_close, this, true)
        timerView = view.findViewById(R.id.va__closeTimer)
        closeImage = view.findViewById(R.id.va__closePicture)
        setBackgroundResource(R.drawable.va__bg_circle)
    }

    fun show() {
        visibility = View.VISIBLE
        // Resumes a cancelled countdown from the saved remaining time, and does nothing if the
        // countdown is already running.
        closeTimer?.start()
    }

    fun startCountdown(seconds: Int) {
        // Ticks every 100 ms, so a 5 second countdown runs for 5000 ms.
        closeTimer = CloseTimerImpl(this, seconds, seconds * 1000L, 100L)
        closeTimer?.start()
    }

    fun cancelCountdown() {
        closeTimer?.cancel()
    }

    fun showCloseButton() {
        cancelCountdown()
        visibility = View.VISIBLE
        timerView.visibility = View.GONE
        closeImage.visibility = View.VISIBLE
        // Re-applies the stored listener now that the icon is visible, so the override below
        // passes it on to the view.
        setOnClickListener(clickListener)
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec)
    }

    override fun setOnClickListener(onClickListener: OnClickListener?) {
        clickListener = onClickListener
        // While the countdown is showing, the listener is only kept, so taps are not delivered to
        // it.
        if (closeImage.visibility == View.VISIBLE) {
            super.setOnClickListener(clickListener)
        }
    }

    fun setSkipButton(value: Boolean) {
        skipEnabled = value
        closeImage.setImageResource(if (skipEnabled) R.drawable.va__ic_skip else R.drawable.va__ic_close)
    }

    abstract class CloseTimer(private var millisLeft: Long, private var countDownInterval: Long) {
        private var countDownTimer: CountDownTimer? = null
        private fun createTimer() {
            countDownTimer = object : CountDownTimer(millisLeft, countDownInterval) {
                override fun onTick(millisUntilFinished: Long) {
                    updateMillisLeft(millisUntilFinished)
                    // Rounds up so the label does not show 0 too early: 4300 ms gives 5 and 900 ms
                    // gives 1.
                    val secondsUntilFinished = Math.ceil(millisUntilFinished / 1000.0).toInt()
                    if (secondsUntilFinished > 0) {
                        this@CloseTimer.onTick(secondsUntilFinished)
                    } else {
                        onFinish()
                    }
                }

                override fun onFinish() {
                    this@CloseTimer.onFinish()
                }
            }
        }

        abstract fun onTick(value: Int)
        abstract fun onFinish()

        /**
         * Saved on every tick so that createTimer can later rebuild the timer with only the time
         * that was left.
         */
        fun updateMillisLeft(millis: Long) {
            millisLeft = millis
        }

        // true while the countdown is not running
        private var stopped = true

        @Synchronized
        fun start(): CloseTimer {
            if (stopped) {
                createTimer()
                countDownTimer?.start()
                stopped = false
            }
            return this
        }

        fun cancel() {
            if (!stopped) {
                countDownTimer?.cancel()
            }
            stopped = true
        }
    }

    init {
        initViews()
    }
}
