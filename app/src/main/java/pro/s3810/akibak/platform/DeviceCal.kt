package pro.s3810.akibak.platform

/** A calendar configured on the device. */
data class DeviceCal(val id: String, val title: String, val account: String)
