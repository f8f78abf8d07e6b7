// Stand-in for the update host (README, "Stand-ins"): a small working replacement behind
// StubBackend under https://intra.example/app-updates/. It serves the update info JSON at the
// path of R.string.update_info_url, with the versionCode and versionName that a run sets, and the
// APK bytes it offers there, with their size and sha256.
package de.gartevio.iotimelord.stubs

import java.security.MessageDigest
import kotlin.random.Random
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import okhttp3.mockwebserver.MockResponse
import okio.Buffer

class UpdateHostStub {
    @Volatile private var versionCode = 1
    @Volatile private var versionName = "1.0"
    @Volatile private var apk = ByteArray(0)
    /** When false, the update info answers 503. */
    @Volatile var available = true

    fun reset() {
        offer(1, "1.0")
        available = true
    }

    /** Offers this version, with new APK bytes. */
    fun offer(code: Int, name: String) {
        versionCode = code; versionName = name; apk = Random(code).nextBytes(256 * 1024)
    }

    fun handle(path: String): MockResponse = when {
        !available -> MockResponse().setResponseCode(503)
        path == INFO -> MockResponse().setHeader("Content-Type", "application/json").setBody(
            buildJsonObject {
                put("versionCode", versionCode)
                put("versionName", versionName)
                put("apkUrl", "https://${StubBackend.API_HOST}$PATH/io-timelord-$versionCode.apk")
                put("size", apk.size)
                put("sha256", MessageDigest.getInstance("SHA-256").digest(apk).joinToString("") { "%02x".format(it) })
            }.toString()
        )
        path == "$PATH/io-timelord-$versionCode.apk" ->
            MockResponse().setHeader("Content-Type", "application/vnd.android.package-archive").setBody(Buffer().write(apk))
        else -> MockResponse().setResponseCode(404)
    }

    companion object {
        const val PATH = "/app-updates"
        const val INFO = "$PATH/io-timelord.json"
    }
}
