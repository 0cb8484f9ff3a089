package pro.s3810.akibak

import androidx.navigation.NavHostController

// 前の画面に戻る。
internal fun popBack(nav: NavHostController) = nav.popBackStack()
