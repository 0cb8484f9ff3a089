/*
 * Describes one APK build: its version code and name, a minimum version code, a download URL and
 * lines of notes.
 */
package pro.s3810.android.akibak.iro

data class Apk(
    val versionCode: Int,
    val versionName: String,
    val minVersionCode: Int,
    val url: String,
    val notes: List<String>,
)
