package pro.s3810.akibak.screens

import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier

import pro.s3810.akibak.api.Product
import pro.s3810.akibak.ui.OutMark

/**
 * Both marks render the same OutMark, with no arguments.
 */
internal val search_existsMark: @Composable () -> Unit = { OutMark() }

internal val search_existsMark_2: @Composable () -> Unit = { OutMark() }

/**
 * Adapts ProductCard to a (Product, Modifier) lambda.
 */
internal val search_pc: @Composable (Product, Modifier) -> Unit = { p, m -> ProductCard(p, m) }
