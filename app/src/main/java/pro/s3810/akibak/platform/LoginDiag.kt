package pro.s3810.akibak.platform

/**
 * A transient, single-slot note for a login failure detail, handed out once.
 */
object LoginDiag {
    private var pending: String? = null

    fun note(detail: String) { pending = detail.take(300) }

    /**
     * Returns the note and clears it, so later calls get null.
     */
    fun take(): String? = pending.also { pending = null }
}
