package pro.s3810.akibak

/** アプリ全体で1つ。null なら追加のサイトは無い。 */
object Extras {
    /**
     * Mutable and global, so readers should check for null on each use.
     */
    var site: ExtraSite? = null
}
