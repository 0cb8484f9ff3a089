/*
 * Screen states: three screens without parameters, plus category and work screens that carry their
 * keys and titles to show.
 */
package pro.s3810.android.akibak.iro

/** ユーザのアクションに従ってどの画面を見るべきかの状態。 */
sealed interface Page {
    data object Home : Page
    data class Cat(val key: String, val name: String) : Page
    data class Work(val cat: String, val id: String, val title: String) : Page
    data object Settings : Page
    data object Mine : Page
}
