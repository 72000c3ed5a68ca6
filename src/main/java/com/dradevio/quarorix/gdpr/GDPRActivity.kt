/*
 * Shows a privacy-policy consent screen. The policy text is downloaded and displayed, the accept
 * button stays disabled until that download succeeds, and accepting also requires the age
 * checkbox. The result goes back to the caller as RESULT_CODE, with EXTRA_GDPR_ACCEPTED true on
 * accept and false on deny or back. toggleError rebuilds the constraint layout to show or hide the
 * age error. The "Terms of Use" phrase in the certify text opens the PDF viewer.
 */
package com.dradevio.quarorix.gdpr

import android.os.Bundle
import android.support.constraint.ConstraintLayout
import android.support.constraint.ConstraintSet
import android.support.v7.app.AppCompatActivity
import android.text.Spannable
import android.text.SpannableString
import android.text.method.LinkMovementMethod
import android.text.style.ClickableSpan
import android.view.View
import android.widget.Button
import android.widget.CheckBox
import android.widget.ProgressBar
import android.widget.TextView

import com.dradevio.quarorix.R
import com.dradevio.quarorix.helpers.Utils
import com.github.kittinunf.fuel.httpGet
import com.github.kittinunf.result.Result

class GDPRActivity : AppCompatActivity() {

    /**
     * Accept and refusal both return result code 322, so callers tell them apart only by the
     * EXTRA_GDPR_ACCEPTED extra.
     */
    companion object {
        const val EXTRA_GDPR_ACCEPTED = "GDPR_accepted"
        const val RESULT_CODE = 322
        const val EXTRA_USERNAME = "username"
        const val EXTRA_PASSWORD = "password"
        const val EXTRA_ACTION = "action"

        const val ACTION_NEW_LOG_IN = 0
        const val ACTION_AUTH_USER = 1
        const val ACTION_SIGN_UP = 2
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_gdpr)

        // Checking the box hides an age error that is showing. Unchecking it does not bring the
        // error back until accept is pressed again.
        findViewById<CheckBox>(R.id.cb_above_13).setOnCheckedChangeListener { _, isChecked ->
            if (isChecked) {
                toggleError(false)
            }
        }

        findViewById<Button>(R.id.btn_deny).setOnClickListener { onBackPressed() }

        findViewById<Button>(R.id.btn_accept).apply {
            // The button stays disabled until the policy text loads successfully in the httpGet
            // callback below.
            isEnabled = false
            setOnClickListener {
                val checkbox = this@GDPRActivity.findViewById<CheckBox>(R.id.cb_above_13)
                if (checkbox.isChecked.not()) {
                    toggleError(true)
                    return@setOnClickListener
                }
                // The activity's own launching intent is reused as the result data, so any extras
                // the caller passed in come back along with the flag.
                setResult(RESULT_CODE, intent.putExtra(EXTRA_GDPR_ACCEPTED, checkbox.isChecked))
                finish()
            }
        }

        // make terms clickable
        val str = getString(R.string.gdpr_certify)
        // The phrase must appear exactly as written in the string resource. If it is missing,
        // indexOf gives -1 and setSpan below throws.
        val start = str.indexOf("Terms of Use")
        val spanString = SpannableString(str)

        val clickable = object : ClickableSpan() {
            override fun onClick(widget: View?) {
                showPdf("http://legal.example/2keep_legal_doc/Terms_of_Service.pdf")
            }
        }

        spanString.setSpan(
            clickable, start, start + "Terms of Use".length,
            Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
        )

        findViewById<TextView>(R.id.tv_terms).apply {
            text = spanString
            // LinkMovementMethod is what lets the ClickableSpan receive taps on this TextView.
            movementMethod = LinkMovementMethod.getInstance()
        }
        // The screen starts with the error hidden and the age label anchored 16 dp above the
        // bottom separator.
        toggleError(false)

        // View updates run through runOnUiThread. On failure the accept button stays disabled, so
        // deny or back is the only way to leave.
        Utils.resolveUrl("https://legal.example/2keep_legal_doc/Privacy_Policy.txt").httpGet().responseString { _, _, result -> runOnUiThread {
            findViewById<ProgressBar>(R.id.progress_bar).visibility = View.GONE
            if (result is Result.Failure) {
                findViewById<TextView>(R.id.tv_content).text =
                        "Unexpected error while loading Privacy Policy"
            } else if (result is Result.Success) {
                findViewById<Button>(R.id.btn_accept).isEnabled = true
                findViewById<TextView>(R.id.tv_content).text = result.get()
            }
        } }
    }

    /**
     * Back always reports a refusal, using the same result code as acceptance.
     */
    override fun onBackPressed() {
        setResult(RESULT_CODE, intent.putExtra(EXTRA_GDPR_ACCEPTED, false))
        super.onBackPressed()
    }

    // shows or hides the age error and re-anchors the age label below or above it
    private fun toggleError(show: Boolean) {
        val constraintSet = ConstraintSet().apply {
            clone(findViewById<ConstraintLayout>(R.id.constraint_layout))
            setVisibility(R.id.tv_error, if (show) View.VISIBLE else View.GONE)
            // The old bottom constraint is cleared first so the label keeps a single bottom anchor
            // after connect.
            clear(R.id.tv_above_13, ConstraintSet.BOTTOM)
            if (show) {
                connect(R.id.tv_above_13, ConstraintSet.BOTTOM, R.id.tv_error,
                    ConstraintSet.TOP, dp(4))
            } else {
                connect(R.id.tv_above_13, ConstraintSet.BOTTOM, R.id.separator_h_bottom,
                    ConstraintSet.TOP, dp(16))
            }
        }
        constraintSet.applyTo(findViewById<ConstraintLayout>(R.id.constraint_layout))
    }

    /**
     * Converts dp to whole pixels through Utils.convertDpToPixel. toInt drops any fraction.
     */
    private fun dp(value: Int) = Utils.convertDpToPixel(resources, value.toFloat()).toInt()
}
