package pro.s3810.akibak.platform

/** 統計に送る端末の種類（[platformName]）。 */
fun getPlatformName(): String = platformName
