package pro.s3810.android.akibak.iro

/** 自分の推し。 */
data class MyOshi(val target: Target, val level: String)
