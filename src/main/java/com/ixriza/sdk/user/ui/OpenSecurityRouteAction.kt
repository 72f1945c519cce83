/*
 * A callable action that, when invoked, hides the given reset fragment if it is in landscape and
 * then opens a route from the fragment's activity.
 */
package com.ixriza.sdk.user.ui

import com.ixriza.sdk.user.base.StringFog
import com.ixriza.sdk.user.base.util.RouteUtil
import com.ixriza.sdk.user.base.util.hide
import com.ixriza.sdk.user.base.util.isLandscape

class OpenSecurityRouteAction(val fragment: ResetSecurityPwdByMobileFragment) : () -> Unit {

    override fun invoke() {
        openRoute()
    }

    private fun openRoute() {
        if (fragment.isLandscape()) {
            fragment.hide()
        }
        RouteUtil.open(fragment.requireActivity(), StringFog.decrypt(""))
    }
}
