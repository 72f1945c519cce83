package com.ixriza.sdk.user.ui

import com.ixriza.sdk.user.base.R
import com.ixriza.sdk.user.base.util.RouteUtil

/**
 * The user center: holds the login page while nobody is logged in, else the bind page;
 * its sub-pages hand the back key to it in landscape.
 */
class UserCenterFragment : BaseUCFragment() {

    override fun layoutId(): Int = R.layout.uc_user_center_fragment

    override fun setup() {
        RouteUtil.openSubFragment(this, if (accountInfo == null) RouteUtil.SUB_LOGIN else RouteUtil.BIND, R.id.subContainer)
    }
}
