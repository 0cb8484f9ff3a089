package pro.s3810.akibak.ui

import androidx.compose.ui.text.font.FontFamily

/** 表示用フォントとドット風フォント */
data class AkFonts(val display: FontFamily, val dot: FontFamily)
