/*
 * Rules for accepting an app update manifest entry and deciding when to offer it. The URL check
 * runs inside validate, which eligible also calls, so an entry with an untrusted link is never
 * offered; due is the separate timing test used after a reminder.
 */
package ro.zenleza.bms

import java.net.URI

object AppUpdatePolicy {
    const val MANIFEST = "https://updates.example/downloads/android/latest.json"
    /**
     * 64 MiB, which is 67,108,864 bytes, the upper bound for a release's declared size.
     */
    const val MAX_APK = 64L * 1024L * 1024L

    /**
     * Requires https, exactly this host, the default port, and no user info, query or fragment,
     * plus an APK path of the expected shape. A URI that fails to parse yields false instead of
     * throwing, and so does port 8443.
     */
    fun trustedUrl(url: String): Boolean = runCatching {
        val uri = URI(url)
        uri.scheme == "https" && uri.host == "updates.example" &&
            (uri.port == -1 || uri.port == 443) && uri.userInfo == null &&
            uri.query == null && uri.fragment == null &&
            uri.path.matches(Regex("/downloads/android/ZYRA-BMS-V[0-9.]+\\.apk"))
    }.getOrDefault(false)

    /**
     * Throws IllegalArgumentException unless every field passes. The version needs two to four
     * numeric parts, so "1.2" passes and "1" fails.
     */
    fun validate(release: AppRelease) {
        require(
            release.code > 0 &&
                release.version.matches(Regex("[0-9]+(?:\\.[0-9]+){1,3}")) &&
                trustedUrl(release.url) &&
                release.sha256.matches(Regex("[a-fA-F0-9]{64}")) &&
                release.size in 1..MAX_APK &&
                release.minSdk >= 26 &&
                release.packageName == "ro.zenleza.bms"
        ) { "Manifest de actualizare nevalid." }
    }

    /**
     * Any validation failure becomes false, so callers never see the exception.
     */
    fun eligible(release: AppRelease, installed: Long, sdk: Int): Boolean = runCatching {
        validate(release)
        release.code > installed && release.minSdk <= sdk
    }.getOrDefault(false)

    /**
     * A reminder only holds back the code it was set for. If code 5 was snoozed, release 6 is due
     * at once, while release 5 waits until now reaches dueAt.
     */
    fun due(code: Long, snoozedCode: Long, dueAt: Long, now: Long): Boolean =
        snoozedCode != code || now >= dueAt
}
