package pro.s3810.akibak.api

/** Carries an HTTP status and an optional error `code`, both shown in the message. */
class ApiStatusException(val status: Int, val code: String? = null) :
    Exception("HTTP $status${if (code != null) " $code" else ""}")
