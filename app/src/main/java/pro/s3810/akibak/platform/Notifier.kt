package pro.s3810.akibak.platform

/**
 * Local-notification reminders. [replaceAll] replaces the full set of
 * scheduled reminders.
 */
interface Notifier {
    /** Whether notifications may be posted. */
    fun hasPermission(): Boolean

    /**
     * Reminders not in items stop being scheduled; an empty list clears all.
     */
    fun replaceAll(items: List<Reminder>)
}
