/*
 * Exposes native device, app and eSIM functions to the page shown in a WebView through JavaScript
 * bridge methods. Most bridge methods work out a value and hand it back asynchronously by
 * evaluating a global JavaScript function named after the method plus "Callback", switching to the
 * UI thread first; two methods instead return a string directly. The identity values that native
 * code stores through setInfo take priority in the getters, which fall back to device-derived
 * values or an empty string. The eSIM methods hand off to the sdk that EsimManager.get returns for
 * the activity, and relay each result code through that same callback scheme.
 */
package unnamed

import android.Manifest
import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Intent
import android.content.pm.PackageManager
import android.content.res.Configuration
import android.net.Uri
import android.os.Build
import android.util.Log
import android.view.View
import android.view.WindowInsets
import android.view.WindowInsetsController
import android.webkit.JavascriptInterface
import android.webkit.WebView
import android.widget.Toast
import com.google.gson.Gson
import org.json.JSONObject
import java.io.ByteArrayInputStream
import java.security.MessageDigest
import java.security.cert.CertificateFactory
import java.security.cert.X509Certificate

/**
 * Holds the host activity and the WebView it reports back into; every asynchronous answer is
 * written into this one WebView.
 */
class AndroidJsInterface(private val activity: Activity, private val webView: WebView) {

    /**
     * These six fields start null and change only through setInfo; a null or empty value makes the
     * matching getter use its fallback.
     */
    private var deeplink: String? = null
    private var udid: String? = null
    private var language: String? = null
    private var currency: String? = null
    private var loginHint: String? = null
    private var memberKey: String? = null

    /**
     * Replies through getUDID rather than returning, so the page must define getUDIDCallback
     * before calling; the UDID given to setInfo wins, otherwise DeviceInfoUtil supplies one.
     */
    @JavascriptInterface
    fun getUDID() {
        val realUdid = if (udid.isNullOrEmpty()) {
            DeviceInfoUtil.udid(activity)
        } else {
            udid!!
        }
        Log.i(RtLog.formatTag(TAG), "getUDID")
        // Bridge methods run on a WebView background thread, while evaluateJavascript has to be
        // called on the UI thread, so the reply is posted there.
        activity.runOnUiThread {
            // JSONObject.quote wraps the value in double quotes and escapes quotes and
            // backslashes, so the text becomes one valid JavaScript string argument.
            webView.evaluateJavascript("javascript:getUDIDCallback(${JSONObject.quote(realUdid)})", null)
        }
    }

    /**
     * With no deeplink stored, the page receives an empty string rather than null.
     */
    @JavascriptInterface
    fun getDeeplink() {
        val realDeeplink = if (deeplink.isNullOrEmpty()) {
            ""
        } else {
            deeplink!!
        }
        RtLog.info(TAG, "getDeeplink: $realDeeplink")
        activity.runOnUiThread {
            webView.evaluateJavascript("javascript:getDeeplinkCallback(${JSONObject.quote(realDeeplink)})", null)
        }
    }

    /**
     * Falls back to the language that DeviceInfoUtil reports for the activity when setInfo gave
     * none.
     */
    @JavascriptInterface
    fun getLanguage() {
        val realLanguage = if (language.isNullOrEmpty()) {
            DeviceInfoUtil.language(activity)
        } else {
            language!!
        }
        RtLog.info(TAG, "getLanguage: $realLanguage")
        activity.runOnUiThread {
            webView.evaluateJavascript("javascript:getLanguageCallback(${JSONObject.quote(realLanguage)})", null)
        }
    }

    /**
     * Has no device fallback; an unset currency reaches the page as "".
     */
    @JavascriptInterface
    fun getCurrency() {
        val realCurrency = if (currency.isNullOrEmpty()) {
            ""
        } else {
            currency!!
        }
        RtLog.info(TAG, "getCurrency: $realCurrency")
        activity.runOnUiThread {
            webView.evaluateJavascript("javascript:getCurrencyCallback(${JSONObject.quote(realCurrency)})", null)
        }
    }

    /**
     * An unset login hint is sent as "".
     */
    @JavascriptInterface
    fun getLoginHint() {
        val realLoginHint = if (loginHint.isNullOrEmpty()) {
            ""
        } else {
            loginHint!!
        }
        Log.i(RtLog.formatTag(TAG), "loginHint")
        activity.runOnUiThread {
            webView.evaluateJavascript("javascript:getLoginHintCallback(${JSONObject.quote(realLoginHint)})", null)
        }
    }

    /**
     * An unset member key is sent as "".
     */
    @JavascriptInterface
    fun getMemberKey() {
        val realMemberKey = if (memberKey.isNullOrEmpty()) {
            ""
        } else {
            memberKey!!
        }
        Log.i(RtLog.formatTag(TAG), "getMemberKey")
        activity.runOnUiThread {
            webView.evaluateJavascript(
                "javascript:getMemberKeyCallback(${JSONObject.quote(realMemberKey)})",
                null
            )
        }
    }

    /**
     * Always answers with the constant "Android".
     */
    @JavascriptInterface
    fun getOs() {
        val os = "Android"
        activity.runOnUiThread {
            RtLog.info(TAG, "getOs: $os")
            webView.evaluateJavascript("javascript:getOsCallback(\"${os}\")", null)
        }
    }

    @JavascriptInterface
    fun getOsVersion() {
        val version = Build.VERSION.RELEASE
        RtLog.info(TAG, "getOsVersion: $version")
        activity.runOnUiThread {
            webView.evaluateJavascript("javascript:getOsVersionCallback(\"${version}\")", null)
        }
    }

    @JavascriptInterface
    fun getModel() {
        val model = Build.MODEL
        RtLog.info(TAG, "getModel: $model")
        activity.runOnUiThread {
            webView.evaluateJavascript("javascript:getModelCallback(\"${model}\")", null)
        }
    }

    @JavascriptInterface
    fun getAppPackageName() {
        activity.runOnUiThread {
            val appPackageName = activity.packageName
            RtLog.info(TAG, "getAppPackageName: $appPackageName")
            webView.evaluateJavascript("javascript:getAppPackageNameCallback(\"${appPackageName}\")",
                null)
        }
    }

    /**
     * Flag 0 asks only for basic package info; a null versionName is sent as an empty string.
     */
    @JavascriptInterface
    fun getAppVersion() {
        val packageInfo = activity.packageManager.getPackageInfo(
            activity.packageName,
            0
        )
        val appVersion = packageInfo.versionName ?: ""
        RtLog.info(TAG, "getAppVersion: $appVersion")
        activity.runOnUiThread {
            webView.evaluateJavascript("javascript:getAppVersionCallback(\"${appVersion}\")", null)
        }
    }

    /**
     * Sends a lowercase hex SHA-1 digest of a signing certificate's encoded form, or "" when it
     * cannot be computed.
     */
    @JavascriptInterface
    fun getAppSignature() {
        var appSignature = ""
        // Below API 28 there is no signingInfo, so the result stays "".
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            val packageInfo = activity.packageManager.getPackageInfo(
                activity.packageName,
                PackageManager.GET_SIGNING_CERTIFICATES
            )
            val signers = packageInfo?.signingInfo?.apkContentsSigners
            if (signers != null) {
                // the first signer with a non-empty SHA-1 fingerprint wins
                for (signer in signers) {
                    try {
                        val input = ByteArrayInputStream(signer.toByteArray())
                        val cf = CertificateFactory.getInstance("X.509")
                        val c = cf.generateCertificate(input)
                        // Each of the 20 digest bytes becomes two hex digits, giving 40
                        // characters; a byte of -1 prints as "ff" and 10 prints as "0a".
                        val hexString =
                            MessageDigest.getInstance("SHA-1").digest((c as X509Certificate).encoded)
                                .joinToString("") { byte -> "%02x".format(byte) }
                        appSignature = hexString
                        if (hexString.isNotEmpty()) {
                            break
                        }
                    } catch (e: Exception) {
                        // A signer that fails to parse is logged, and the loop goes on to the next
                        // one.
                        RtLog.error("getAppSignature: $e")
                    }
                }
            }
        }
        RtLog.info(TAG, "getAppSignature: $appSignature")
        activity.runOnUiThread {
            webView.evaluateJavascript(
                "javascript:getAppSignatureCallback(\"${appSignature}\")",
                null
            )
        }
    }

    /**
     * Sends the bottom navigation bar inset in whatever form DeviceInfoUtil.barHeight gives for
     * the raw pixel value.
     */
    @JavascriptInterface
    fun getNavigationBarHeight() {
        // Stays -1 if the lookup throws, for example when rootWindowInsets is null because the
        // view is not attached yet, or when the system dimen cannot be found.
        var rawHeight = -1
        try {
            // API 30+ reads the live window insets; older versions read the system dimension
            // resource, which does not take account of whether the bar is actually shown.
            rawHeight = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                activity.window.decorView.rootWindowInsets.getInsets(WindowInsets.Type.navigationBars()).bottom
            } else {
                val resources = activity.resources
                val resourceId =
                    resources.getIdentifier("navigation_bar_height", "dimen", "android")
                if (resourceId > 0) resources.getDimensionPixelSize(resourceId) else -1
            }
        } catch (e: Exception) {
        }
        val height = DeviceInfoUtil.barHeight(activity, rawHeight)
        RtLog.info(TAG, "getNavigationBarHeight: $height")
        activity.runOnUiThread {
            webView.evaluateJavascript("javascript:getNavigationBarHeightCallback(${height})", null)
        }
    }

    /**
     * Same approach as getNavigationBarHeight, except that it reads the top status bar inset and
     * the status_bar_height dimen.
     */
    @JavascriptInterface
    fun getStatusBarHeight() {
        var rawHeight = -1
        try {
            rawHeight = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                activity.window.decorView.rootWindowInsets.getInsets(WindowInsets.Type.statusBars()).top
            } else {
                val resources = activity.resources
                val resourceId = resources.getIdentifier("status_bar_height", "dimen", "android")
                if (resourceId > 0) resources.getDimensionPixelSize(resourceId) else -1
            }
        } catch (e: Exception) {
        }
        val height = DeviceInfoUtil.barHeight(activity, rawHeight)
        RtLog.info(TAG, "getStatusBarHeight: $height")
        activity.runOnUiThread {
            webView.evaluateJavascript("javascript:getStatusBarHeightCallback(${height})", null)
        }
    }

    @JavascriptInterface
    fun getUITheme() {
        // Masking uiMode keeps only the night bits; a null configuration or an undefined night
        // mode falls through to 0 (light).
        val uiMode = activity.resources?.configuration?.uiMode?.and(Configuration.UI_MODE_NIGHT_MASK)
        //1:dark, 0: light
        val theme: Int = when (uiMode) {
            Configuration.UI_MODE_NIGHT_YES -> 1
            Configuration.UI_MODE_NIGHT_NO -> 0
            else -> 0
        }
        RtLog.info(TAG, "getUITheme: $theme")
        activity.runOnUiThread {
            webView.evaluateJavascript("javascript:getUIThemeCallback($theme)", null)
        }
    }

    /**
     * Reports one of three codes; support is checked first, so an unsupported device gives 10002
     * whatever isEnabled would return.
     */
    @JavascriptInterface
    fun getESimStatus() {
        val esimStatus = if (!EsimManager.get(activity).isSupported()) {
            //不支援
            10002
        } else if (EsimManager.get(activity).isEnabled()) {
            //支援且開啟
            10000
        } else {
            //支援但未開啟
            10001
        }
        RtLog.info(TAG, "getESimStatus: $esimStatus")
        activity.runOnUiThread {
            webView.evaluateJavascript("javascript:getESimStatusCallback(${esimStatus})", null)
        }
    }

    @JavascriptInterface
    fun getSdkVersion() {
        val sdkVersion = "1.1.1"
        RtLog.info(TAG, "getSdkVersion: $sdkVersion")
        activity.runOnUiThread {
            webView.evaluateJavascript(
                "javascript:getSdkVersionCallback(\"${sdkVersion}\")",
                null
            )
        }
    }

    /**
     * Steps back through WebView history, and finishes the activity once there is none left, so
     * the page's back action can close the screen.
     */
    @JavascriptInterface
    fun goBack() {
        Log.i(RtLog.formatTag(TAG), "goBack")
        activity.runOnUiThread {
            if (webView.canGoBack()) {
                webView.goBack()
            } else {
                activity.finish()
            }
        }
    }

    @JavascriptInterface
    fun finishActivity() {
        Log.i(RtLog.formatTag(TAG), "finishActivity")
        activity.runOnUiThread {
            activity.finish()
        }
    }

    /**
     * Theme 0 turns on dark status bar icons for a light background; any other value turns them
     * off.
     */
    @JavascriptInterface
    fun setStatusBarTheme(theme: Int) {
        RtLog.info(TAG, "setStatusBarTheme: $theme")
        activity.runOnUiThread {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                val lightStatusBars =
                    if (theme == 0) WindowInsetsController.APPEARANCE_LIGHT_STATUS_BARS else 0
                // Passing APPEARANCE_LIGHT_STATUS_BARS as the mask limits the change to that one
                // flag and leaves the other appearance flags as they were.
                activity.window.insetsController?.setSystemBarsAppearance(
                    lightStatusBars,
                    WindowInsetsController.APPEARANCE_LIGHT_STATUS_BARS
                )
            } else {
                // Before API 30 the flag is set or cleared on the existing systemUiVisibility
                // bits, so the other visibility flags are kept.
                val change = if (theme == 0) {
                    activity.window.decorView.systemUiVisibility or View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR
                } else {
                    activity.window.decorView.systemUiVisibility and View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR.inv()
                }
                activity.window.decorView.systemUiVisibility = change
            }
        }
    }

    /**
     * Downloading needs READ_PHONE_STATE; when it is missing, the permission is requested first
     * and the download goes ahead only if it is granted, otherwise the page receives code 14003.
     */
    @JavascriptInterface
    fun downloadProfile(ac: String, orderId: String, isshowmnosloading: Boolean) {
        Log.i(RtLog.formatTag(TAG), "downloadProfile")
        val permission = PermissionUtil.check(activity, Manifest.permission.READ_PHONE_STATE)
        if (permission != PackageManager.PERMISSION_GRANTED) {
            activity.runOnUiThread {
                PermissionRequester.request(activity,
                    arrayOf(Manifest.permission.READ_PHONE_STATE),
                    object : PermissionResultHandler.PermissionCallback {
                        override fun onPermissionResult(isGranted: Boolean) {
                            RtLog.info(TAG, "onActivityResult: $isGranted")
                            if (isGranted) {
                                downloadProfileNow(ac, orderId, isshowmnosloading)
                            } else {
                                // permission denied
                                webView.evaluateJavascript(
                                    "javascript:downloadProfileCallback(14003)",
                                    null
                                )
                            }
                        }

                    })
            }
            // Returns right away so that, without permission, the download starts only from the
            // permission callback and never twice.
            return
        }
        downloadProfileNow(ac, orderId, isshowmnosloading)
    }

    /**
     * The sdk runs the enable and reports a result code, which is sent back to the page on the UI
     * thread.
     */
    @JavascriptInterface
    fun enableProfile(iccid: String) {
        Log.i(RtLog.formatTag(TAG), "enableProfile")
        EsimManager.get(activity).sdk.enableProfile(activity, iccid,
            EnableProfileCallback { resultCode ->
                activity.runOnUiThread {
                    webView.evaluateJavascript("javascript:enableProfileCallback($resultCode)", null)
                }
            })
    }

    /**
     * Works like enableProfile, but deletes the profile with the given ICCID.
     */
    @JavascriptInterface
    fun deleteProfile(iccid: String) {
        Log.i(RtLog.formatTag(TAG), "deleteProfile")
        EsimManager.get(activity).sdk.deleteProfile(activity, iccid,
            DeleteProfileCallback { resultCode ->
                activity.runOnUiThread {
                    webView.evaluateJavascript("javascript:deleteProfileCallback($resultCode)", null)
                }
            })
    }

    /**
     * The sdk's data is turned into JSON by Gson and placed in the script as a literal second
     * argument after the code; null data becomes the literal null.
     */
    @JavascriptInterface
    fun getProfiles() {
        Log.i(RtLog.formatTag(TAG), "getProfiles")
        EsimManager.get(activity).sdk.getProfilesInfo(ProfilesCallback { code, data ->
            RtLog.info(TAG, "getProfiles: $code ${Thread.currentThread()}")
            activity.runOnUiThread {
                val result = Gson().toJson(data)
                webView.evaluateJavascript("javascript:getProfilesCallback($code,$result)", null)
            }
        })
    }

    /**
     * The EID is placed inside double quotes without escaping; a null EID reaches the page as the
     * text "null".
     */
    @JavascriptInterface
    fun getEid() {
        Log.i(RtLog.formatTag(TAG), "getEid")
        EsimManager.get(activity).sdk.getEid(EidCallback { code, eid ->
            activity.runOnUiThread {
                webView.evaluateJavascript("javascript:getEIDCallback($code, \"$eid\")", null)
            }
        })
    }

    /**
     * Returns straight to the calling JavaScript instead of using a callback: "" when the list is
     * null or empty, otherwise the list as JSON text.
     */
    @JavascriptInterface
    fun getEmbeddedIccidList(): String {
        Log.i(RtLog.formatTag(TAG), "getEmbeddedIccidList")
        val iccidList = EmbeddedIccidUtil.list(EsimManager.get(activity).sdk.settingsStore)
        return if (iccidList.isNullOrEmpty()) "" else Gson().toJson(iccidList)
    }

    /**
     * Also returns synchronously, passing on whatever string the sdk gives.
     */
    @JavascriptInterface
    fun getEnabledEmbeddedIccid(): String {
        Log.i(RtLog.formatTag(TAG), "getEnabledEmbeddedIccid")
        return EsimManager.get(activity).sdk.getEnabledEmbeddedIccid()
    }

    /**
     * Passes the page's logging switch on to EsimManager.
     */
    @JavascriptInterface
    fun setLogMode(enable: Boolean) {
        RtLog.info(TAG, "setLogMode: $enable")
        EsimManager.get(activity).setLogMode(enable)
    }

    @JavascriptInterface
    fun showToast(message: String) {
        RtLog.info(TAG, "showToast: $message")
        Toast.makeText(activity, message, Toast.LENGTH_SHORT).show()
    }

    /**
     * Opens an activity for the link and action the page supplies; the callback gets 1 after a
     * successful launch, otherwise 2 when no link was given and 0 when a link was given.
     */
    @JavascriptInterface
    fun startActivity(deeplink: String?, action: String?) {
        RtLog.info(TAG, "deeplink: $deeplink, action: $action")
        // An empty or null action defaults to ACTION_VIEW.
        val intent = Intent(if (action.isNullOrEmpty()) Intent.ACTION_VIEW else action)
        var result = 0
        if (deeplink.isNullOrEmpty()) {
            result = 2
        } else {
            intent.data = Uri.parse(deeplink)
        }
        // Replacing the flags with FLAG_ACTIVITY_NEW_TASK starts the target in its own task.
        intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
        // the page's intent reaches only activities that take links from the web
        intent.addCategory(Intent.CATEGORY_BROWSABLE)
        try {
            activity.startActivity(intent)
            result = 1
        } catch (e: ActivityNotFoundException) {
            RtLog.error("startActivity ActivityNotFoundException: $e")
        } catch (e: Exception) {
            RtLog.error("startActivity Exception: $e")
        }
        activity.runOnUiThread {
            webView.evaluateJavascript("javascript:startActivityCallback($result)", null)
        }
    }

    /**
     * Not annotated with JavascriptInterface, so only native code can call it; each call replaces
     * all six values, including setting them back to null.
     */
    fun setInfo(
        deeplink: String?,
        udid: String?,
        language: String?,
        currency: String?,
        loginHint: String?,
        memberKey: String?
    ) {
        this.deeplink = deeplink
        this.udid = udid
        this.language = language
        this.currency = currency
        this.loginHint = loginHint
        this.memberKey = memberKey
    }

    /**
     * Shared by both paths in downloadProfile, so the download starts once permission is held; the
     * sdk's result code goes to downloadProfileCallback on the UI thread.
     */
    private fun downloadProfileNow(ac: String, orderId: String, isshowmnosloading: Boolean) {
        EsimManager.get(activity).sdk.downloadProfile(
            activity,
            ac,
            orderId,
            isshowmnosloading,
            DownloadProfileCallback { resultCode ->
                RtLog.info(TAG, "downloadProfile: $resultCode ${Thread.currentThread()}")
                activity.runOnUiThread {
                    webView.evaluateJavascript(
                        "javascript:downloadProfileCallback($resultCode)",
                        null
                    )
                }
            })
    }

    companion object {
        /**
         * The tag passed to RtLog and to RtLog.formatTag for every log line from this bridge.
         */
        private const val TAG = "RTAndroidJSInterface"
    }
}
