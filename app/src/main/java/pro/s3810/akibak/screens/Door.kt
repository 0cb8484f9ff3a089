/*
 * Immutable record of a key, title, subtitle and a Grad.
 */
package pro.s3810.akibak.screens

import pro.s3810.akibak.ui.Grad

data class Door(val key: String, val title: String, val sub: String, val grad: Grad)
