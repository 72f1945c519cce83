/*
 * Picks fragment transition animations. For an open or close transit it loads the in or out
 * resource for the entering or exiting fragment, in either a horizontal or a vertical set. Both
 * builders first call isAddTransitAnimation, which decides from the fragment tag and otherwise
 * from orientation. They return null when animation is skipped, when the transit is any other
 * kind, or when loading throws.
 */
package com.ixriza.sdk.user.base.util

import android.app.Activity
import android.view.animation.Animation
import android.view.animation.AnimationUtils
import androidx.fragment.app.FragmentTransaction
import com.ixriza.sdk.component.util.LogUtil
import com.ixriza.sdk.user.base.R
import com.ixriza.sdk.user.base.StringFog
import kotlin.jvm.JvmStatic

object FragmentAnimationUtil {

    /**
     * 创建水平方向的过度动画
     */
    @JvmStatic
    fun createHorizontalTransitAnimation(
        activity: Activity, fragmentTag: String?, transit: Int, enter: Boolean, nextAnim: Int,
    ): Animation? {
        // Example: OPEN with enter true loads the in-from-right animation, and OPEN with enter
        // false loads out-to-left. CLOSE reverses this, loading in-from-left and out-to-right.
        return if (isAddTransitAnimation(activity, fragmentTag)) {
            try {
                when (transit) {
                    FragmentTransaction.TRANSIT_FRAGMENT_OPEN -> {
                        if (enter) {
                            AnimationUtils.loadAnimation(activity, R.anim.uc_open_horizontal_in_from_right)
                        } else {
                            AnimationUtils.loadAnimation(activity, R.anim.uc_open_horizontal_out_to_left)
                        }
                    }

                    FragmentTransaction.TRANSIT_FRAGMENT_CLOSE -> {
                        if (enter) {
                            AnimationUtils.loadAnimation(activity, R.anim.uc_close_horizontal_in_from_left)
                        } else {
                            AnimationUtils.loadAnimation(activity, R.anim.uc_close_horizontal_out_to_right)
                        }
                    }

                    else -> null
                }
            } catch (e: Exception) {
                // Load failures are logged and turned into null, so the exception does not reach
                // the caller.
                LogUtil.e(android.util.Log.getStackTraceString(e))
                null
            }
        } else {
            null
        }
    }

    /**
     * 创建垂直方向的过度动画
     */
    @JvmStatic
    fun createVerticalTransitAnimation(
        activity: Activity, fragmentTag: String?,  transit: Int, enter: Boolean, nextAnim: Int,
    ): Animation? {
        // Same flow as the horizontal builder. OPEN brings the entering fragment in from the
        // bottom and sends the exiting one out to the top. CLOSE brings one in from the top and
        // sends the other out to the bottom.
        return if (isAddTransitAnimation(activity, fragmentTag)) {
            try {
                when (transit) {
                    FragmentTransaction.TRANSIT_FRAGMENT_OPEN -> {
                        if (enter) {
                            AnimationUtils.loadAnimation(activity, R.anim.uc_open_vertical_in_from_bottom)
                        } else {
                            AnimationUtils.loadAnimation(activity, R.anim.uc_open_vertical_out_to_top)
                        }
                    }

                    FragmentTransaction.TRANSIT_FRAGMENT_CLOSE -> {
                        if (enter) {
                            AnimationUtils.loadAnimation(activity, R.anim.uc_close_vertical_in_from_top)
                        } else {
                            AnimationUtils.loadAnimation(activity, R.anim.uc_close_vertical_out_to_bottom)
                        }
                    }

                    else -> null
                }
            } catch (e: Exception) {
                LogUtil.e(android.util.Log.getStackTraceString(e))
                null
            }
        } else {
            null
        }
    }

    /**
     * 判断是否需要添加动画
     */
    @JvmStatic
    fun isAddTransitAnimation(activity: Activity, fragmentTag: String?): Boolean {
        // The tag is compared in order against each decoded constant, and the first match decides.
        // The first branch enables animation and the rest disable it. A tag matching none of them
        // falls through to the orientation check.
        when (fragmentTag) {
            StringFog.decrypt("") -> return true
            StringFog.decrypt("") -> return false
            StringFog.decrypt("") -> return false
            StringFog.decrypt("") -> return false
            StringFog.decrypt("") -> return false
            StringFog.decrypt("") -> return false
            StringFog.decrypt("") -> return false
        }
        // 横屏时，不显示动画
        return !isLandscape(activity)
    }
}
