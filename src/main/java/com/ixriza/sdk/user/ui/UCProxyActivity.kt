/*
 * Hosts the fragments that RouteUtil opens from the intent's extras and finishes once no visible
 * BaseFragment is left. onCreateActivity opens the route first, then registers a lifecycle
 * callback that checks the remaining fragments after each one is destroyed. Activity results go by
 * reflection to a static method taking a request code, a result code and an Intent.
 */
package com.ixriza.sdk.user.ui

import android.content.Intent
import android.os.Bundle
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import com.ixriza.sdk.core.widget.activity.BaseActivity
import com.ixriza.sdk.user.base.StringFog
import com.ixriza.sdk.user.base.util.RouteUtil

class UCProxyActivity : BaseActivity() {

    private val fragmentLifecycleCallback = object : FragmentManager.FragmentLifecycleCallbacks() {
        override fun onFragmentDestroyed(fm: FragmentManager, f: Fragment) {
            super.onFragmentDestroyed(fm, f)
            // Only non-hidden BaseFragment instances count. Hidden fragments and plain Fragment
            // subclasses do not keep the activity open.
            val availableFragments = supportFragmentManager.fragments
                .filter { it.isHidden.not() && it is BaseFragment }
            if (availableFragments.isEmpty()) {
                finish()
            }
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        //forward the result to a static handler looked up by reflection; failures are only logged
        try {
            val handlerClass = Class.forName(
                StringFog.decrypt("")
            )
            // The class object is passed as the receiver, which reflection ignores when the method
            // is static.
            handlerClass
                .getMethod(
                    StringFog.decrypt(""),
                    Int::class.javaPrimitiveType,
                    Int::class.javaPrimitiveType,
                    Intent::class.java
                ).invoke(
                    handlerClass,
                    requestCode, resultCode, data
                )
        } catch (t: Throwable) {
            t.printStackTrace()
        }
    }

    override fun onCreateActivity(savedInstanceState: Bundle?) {
        // A missing route extra becomes an empty string, and the bundle extra may be null.
        RouteUtil.open(
            this,
            intent.getStringExtra(StringFog.decrypt("")) ?: "",
            intent.getBundleExtra(StringFog.decrypt("")),
            false
        )
        // Registered with recursive false, so only fragments of this manager, not their child
        // fragments, trigger the check.
        supportFragmentManager.registerFragmentLifecycleCallbacks(fragmentLifecycleCallback, false)
    }
}
