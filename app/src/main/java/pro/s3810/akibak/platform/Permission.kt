package pro.s3810.akibak.platform

/**
 * Runtime permissions the app can request.
 */
enum class Permission { Calendar, Notifications }
