package com.selravo.scannerapp.interfaces

import android.animation.Animator

/**
 * Gives every AnimatorListener callback an empty default body, so implementers override only the
 * events they need.
 */
interface CustomAnimatorListener : Animator.AnimatorListener {

    override fun onAnimationEnd(animation: Animator) {}

    override fun onAnimationRepeat(animation: Animator) {}

    override fun onAnimationCancel(animation: Animator) {}

    override fun onAnimationStart(animation: Animator) {}

}
