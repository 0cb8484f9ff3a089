package pro.s3810.akibak.screens

/** 設定サブページのキー */
object SettingsPage {
    /**
     * Plain string keys: changing a value changes which key matches.
     */
    const val NOTIFY = "notify"
    const val REGION = "region"
    const val CALENDAR = "calendar"
    const val TIME = "time"
    const val LICENSES = "licenses"
    const val DEV = "dev"
    const val STATS = "stats"
    const val ACCOUNT = "account"
    const val OTHER = "other"
}
