/*
 * Runs a browser sign-in in a Custom Tab and returns the resulting ID token to the caller as an
 * activity result. A caller builds the URL with makeAuthorizationUri and starts this activity
 * through startActivityForResult. The first onResume opens the tab, the redirect arrives through
 * onNewIntent, and the next onResume checks the token and state. The URI and the started flag are
 * the shared state, and both are saved across recreation so the tab is not opened twice. Every
 * outcome returns an Intent with ret 1 or 0 and a msg.
 */
package com.ralnotra.sdk.appauth

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import androidx.browser.customtabs.CustomTabsIntent
import com.ralnotra.sdk.common.logger.Logger2
import com.ralnotra.sdk.common.util.BrandNameFormatter

class Flow998_AuthorizationActivity : Activity(){
    companion object{
        private val logger = Logger2(Flow998_AuthorizationActivity::class)
        private const val KEY_AUTHORIZATION_URI = "uri"
        private const val KEY_AUTHORIZATION_STARTED = "authStarted"

        /**
         * The query is joined with '&' when the endpoint already has one, else with '?'. An
         * endpoint ending in /auth gets ?client_id=…, while one ending in /auth?x=1 gets
         * &client_id=…. The scope is already encoded; the other values go through Uri.encode.
         */
        fun makeAuthorizationUri(authorizationEndpoint: String, clientId: String, redirectUri: String, state: String): String {
            val sb = StringBuilder(authorizationEndpoint)
            if(authorizationEndpoint.contains('?')){
                sb.append('&')
            }
            else{
                sb.append('?')
            }
            sb.append("client_id=").append(Uri.encode(clientId))
                .append("&response_type=code")
                .append("&scope=openid%20email%20profile")
                .append("&state=").append(Uri.encode(state))
                // nonce: A random string sent when logging in, used to prevent replay attacks.
                .append("&nonce=").append(BrandNameFormatter.random(16))
                .append("&redirect_uri=").append(Uri.encode(redirectUri))
            return sb.toString()
        }

        /**
         * requestCode is for result of this method.
         */
        fun startActivityForResult(activity: Activity, uri: String, requestCode: Int){
            logger.log("startActivityForResult,uri=$uri,requestCode=$requestCode")
            val intent = Intent(activity, Flow998_AuthorizationActivity::class.java)
            intent.putExtra(KEY_AUTHORIZATION_URI, uri)
            activity.startActivityForResult(intent, requestCode)
        }
    }

    private var mAuthorizationUri: String? = null
    private var mAuthorizationStarted = false

    override fun onCreate(state: Bundle?) {
        super.onCreate(state)
        // Saved state wins over the intent extras, so a recreated activity keeps its started flag
        // instead of launching the tab again.
        val extras = state ?: intent.extras
        logger.log("onCreate,state=$extras")
        // retured intent can not be null
        if(extras == null){
            val ret = Intent()
            ret.putExtra("ret", 0)
            ret.putExtra("msg", "state is null")
            setResult(RESULT_CANCELED, ret)
            finish()
            return
        }

        mAuthorizationUri = extras.getString(KEY_AUTHORIZATION_URI)
        mAuthorizationStarted = extras.getBoolean(KEY_AUTHORIZATION_STARTED, false)
        logger.log("onCreate,mAuthorizationUri=$mAuthorizationUri")
        logger.log("onCreate,mAuthorizationStarted=$mAuthorizationStarted")
    }

    override fun onNewIntent(intent: Intent?) {
        super.onNewIntent(intent)
        // Replacing the intent lets the next onResume read the redirect data through getIntent.
        setIntent(intent)
    }

    override fun onResume() {
        super.onResume()
        // This is false only on the first resume. The flag is set only after launchUrl returns, so
        // a launch failure cancels with the exception message.
        if(mAuthorizationStarted == false){
            try{
                val customTab = CustomTabsIntent.Builder()
                    .setShowTitle(false)
                    .setUrlBarHidingEnabled(true)
                    .build()
                customTab.launchUrl(this, Uri.parse(mAuthorizationUri))
                mAuthorizationStarted = true
            }
            catch(e: Throwable){
                val intent = Intent()
                intent.putExtra("ret", 0)
                intent.putExtra("msg", e.message)
                setResult(RESULT_CANCELED, intent)
                finish()
            }
            return
        }

        val intent = getIntent()
        val data = intent.data
        logger.log("onResume,data=$data")

        val idToken = data?.getQueryParameter("id_token")

        val ret = Intent()
        // A resume with no id_token cancels with ret 0, for example when the user closes the tab
        // without a redirect.
        if(idToken.isNullOrEmpty()){
            ret.putExtra("ret", 0)
            ret.putExtra("msg", "data is null")
            setResult(RESULT_CANCELED, ret)
            finish()
            return
        }
        if(!isStateMatching(data.getQueryParameter("state"))){
            ret.putExtra("ret", 0)
            ret.putExtra("msg", "state mismatch")
            setResult(RESULT_CANCELED, ret)
            finish()
            return
        }
        ret.putExtra("ret", 1)
        ret.putExtra("msg", "success")
        ret.putExtra("id_token", idToken)

        setResult(RESULT_OK, ret)
        finish()
    }

    /**
     * Compares against the state inside the saved authorization URI. With no URI the check fails,
     * and with no state in that URI it passes, so state=abc accepts only a returned state=abc.
     */
    private fun isStateMatching(returnedState: String?): Boolean {
        val authorizationUri = mAuthorizationUri ?: return false
        val expectedState = try {
            Uri.parse(authorizationUri).getQueryParameter("state")
        } catch(e: Throwable) {
            null
        }
        if(expectedState.isNullOrEmpty()){
            return true
        }
        return expectedState == returnedState
    }

    override fun onSaveInstanceState(state: Bundle) {
        super.onSaveInstanceState(state)
        state.putString(KEY_AUTHORIZATION_URI, mAuthorizationUri)
        state.putBoolean(KEY_AUTHORIZATION_STARTED, mAuthorizationStarted)
    }
}
