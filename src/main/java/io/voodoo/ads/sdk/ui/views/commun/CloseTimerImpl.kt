/*
 * Connects a CloseButton to its countdown: each tick shows the whole seconds left, and finishing
 * reveals the clickable close icon.
 */
package io.voodoo.ads.sdk.ui.views.commun

class CloseTimerImpl(private val button: CloseButton, private val value: Int, millisLeft: Long, countDownInterval: Long) :
    CloseButton.CloseTimer(millisLeft, countDownInterval) {

    override fun onTick(value: Int) {
        button.timerView.text = value.toString()
    }

    override fun onFinish() {
        button.showCloseButton()
    }
}
