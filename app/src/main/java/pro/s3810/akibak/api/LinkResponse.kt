/*
 * Immutable value holder grouping a linked string and added flag with an Account.
 */
package pro.s3810.akibak.api

data class LinkResponse(val linked: String, val added: Boolean, val account: Account)
