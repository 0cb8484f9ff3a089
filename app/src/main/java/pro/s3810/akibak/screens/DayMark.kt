package pro.s3810.akibak.screens

import androidx.compose.ui.graphics.Color

import pro.s3810.akibak.ui.Shape

/** 日付に付ける印の形と色（色なしは null）。 */
internal data class DayMark(val shape: Shape, val color: Color?)
