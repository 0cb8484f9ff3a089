package pro.s3810.android.akibak.iro

// ─── 設定 ─────────────────────────────────

data class Settings(
    val show: String,
    val urgent: String,
    val yuru: String,
    val push: Boolean,
)
