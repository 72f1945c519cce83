/*
 * Builds the second mobile registration screen by inflating a password layout into the stub. On
 * click, it registers with the typed password plus the mobile number, area code, region code and
 * verification code taken from the fragment arguments. Progress comes back through
 * mobileViewModel's LiveData, which statusObserver turns into start or stop calls on the register
 * button.
 */
package com.ixriza.sdk.user.ui

import android.widget.ImageView
import androidx.lifecycle.Observer
import com.ixriza.sdk.user.base.R
import com.ixriza.sdk.user.base.StringFog
import com.ixriza.sdk.user.base.util.closeInput
import com.ixriza.sdk.user.base.util.finish
import com.ixriza.sdk.user.base.util.showPreviousFromBackStack
import com.ixriza.sdk.user.base.widget.EmailPasswordView
import com.ixriza.sdk.user.base.widget.SendButton

class RegisterMobileStepTwoFragment : BaseRegisterFragment() {
    /**
     * Each value is read lazily from the arguments; a missing key gives an empty string rather
     * than null.
     */
    private val mobileNumber: String by lazy { arguments?.getString(StringFog.decrypt("")) ?: "" }
    private val areaCode: String by lazy { arguments?.getString(StringFog.decrypt("")) ?: "" }
    private val regionCode: String by lazy { arguments?.getString(StringFog.decrypt("")) ?: "" }
    private val verifyCode: String by lazy { arguments?.getString(StringFog.decrypt("")) ?: "" }

    override fun inflateStub() {
        // The layout resource has to be set before inflate, since a ViewStub can be inflated only
        // once.
        vsStepTwo?.setLayoutResource(R.layout.uc_register_mobile_step_two_view)
        vsStepTwo?.inflate()

        view?.findViewById<EmailPasswordView?>(R.id.llPwd)?.setDefaultVisible(true)
        view?.findViewById<EmailPasswordView?>(R.id.llPwd)?.setImeActionDoneAndRelatedButton(
            view?.findViewById<SendButton?>(R.id.btnReg)
        )
        view?.findViewById<EmailPasswordView?>(R.id.llPwd)?.setEditTextFocusChangeListener(commonEditTextFocusChangeListener)
        view?.findViewById<SendButton?>(R.id.btnReg)?.isEnabled = false
        view?.findViewById<SendButton?>(R.id.btnReg)
            ?.addRelatedEditText(view?.findViewById<EmailPasswordView?>(R.id.llPwd)?.editText)

        view?.findViewById<SendButton?>(R.id.btnReg)?.setOnClickListener {
            closeInput()
            // Only the password is typed on this screen; the verification code comes from the
            // arguments, and the last argument is always an empty string.
            mobileViewModel.registerWithMobile(
                requireActivity(),
                areaCode,
                mobileNumber,
                regionCode,
                view?.findViewById<EmailPasswordView?>(R.id.llPwd)?.password,
                verifyCode,
                ""
            )
        }

        view?.findViewById<ImageView?>(R.id.ivBack)?.setOnClickListener {
            showPreviousFromBackStack()
            finish()
        }

        // With the fragment as the lifecycle owner, the observer receives updates only while the
        // fragment is at least started.
        mobileViewModel.mobileOperationResultLiveData.observe(this, statusObserver)
    }

    /**
     * This is initialized when the fragment is constructed, so it is already set when inflateStub
     * registers it; status 1 calls start on the button and every other status calls stop.
     */
    private val statusObserver = Observer<Int> { status ->
        when (status) {
            1 -> view?.findViewById<SendButton?>(R.id.btnReg)?.start()
            2 -> {
                view?.findViewById<SendButton?>(R.id.btnReg)?.stop()
            }
            else -> {
                view?.findViewById<SendButton?>(R.id.btnReg)?.stop()
            }
        }
    }
}
