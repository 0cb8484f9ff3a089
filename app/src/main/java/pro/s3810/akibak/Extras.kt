package pro.s3810.akibak

/** 全局单例；null 表示没有附加站点。 */
object Extras {
    /**
     * Mutable and global, so readers should check for null on each use.
     */
    var site: ExtraSite? = null
}
