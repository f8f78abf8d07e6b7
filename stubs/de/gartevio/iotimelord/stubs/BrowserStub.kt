// Stand-in for the device's browser (README, "Stand-ins"), which AppAuth needs for the login step:
// install() registers a browser package that resolves https links (Robolectric's shadow package
// manager); completeLogin() does what the browser and the user do with the login intent that
// MainActivity started: it runs AppAuth's AuthorizationManagementActivity, loads the authorization
// URL it opens (through StubBackend), follows the provider to the redirect URI and hands that to
// the activity, whose result then goes back to MainActivity.
package de.gartevio.iotimelord.stubs

import android.app.Activity
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageInfo
import android.content.pm.Signature
import android.net.Uri
import net.openid.appauth.AuthorizationManagementActivity
import okhttp3.OkHttpClient
import okhttp3.Request
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

object BrowserStub {
    private const val PACKAGE = "org.example.browser"

    fun install(context: Context) {
        val packageManager = shadowOf(context.packageManager)
        packageManager.installPackage(PackageInfo().apply {
            packageName = PACKAGE
            versionName = "1.0"
            @Suppress("DEPRECATION")
            signatures = arrayOf(Signature("0102"))
        })
        val component = ComponentName(PACKAGE, "$PACKAGE.BrowserActivity")
        packageManager.addActivityIfNotPresent(component)
        packageManager.addIntentFilterForActivity(component, IntentFilter(Intent.ACTION_VIEW).apply {
            addCategory(Intent.CATEGORY_DEFAULT)
            addCategory(Intent.CATEGORY_BROWSABLE)
            addDataScheme("http")
            addDataScheme("https")
        })
    }

    /**
     * Completes the login MainActivity started; with cancel, the user closes the browser instead.
     */
    fun completeLogin(activity: Activity, cancel: Boolean = false) {
        val started = shadowOf(activity).nextStartedActivityForResult
        val controller = Robolectric.buildActivity(AuthorizationManagementActivity::class.java, started.intent).setup()
        val management = controller.get()
        val authorizationUrl = shadowOf(management).nextStartedActivity.data.toString()
        // Robolectric lists the browser's start among those for a result too.
        shadowOf(management).nextStartedActivityForResult
        controller.pause()
        if (!cancel) {
            val redirect = OkHttpClient.Builder().followRedirects(false).build()
                .newCall(Request.Builder().url(authorizationUrl).build()).execute()
                .use { it.header("Location") }
            controller.newIntent(AuthorizationManagementActivity.createResponseHandlingIntent(activity, Uri.parse(redirect)))
        }
        controller.resume()
        val result = shadowOf(management)
        shadowOf(activity).receiveResult(started.intent, result.resultCode, result.resultIntent)
    }
}
