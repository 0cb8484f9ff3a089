/*
 * Lists the gender choices, each carrying its Japanese display text.
 */
package pro.s3810.akibak.data

/** ユーザーの性別と、その表示ラベル。 */
enum class Gender(val label: String) {
    Female("女性"),
    Male("男性"),
    Other("そのほか"),
    NoAnswer("答えない"),
}
