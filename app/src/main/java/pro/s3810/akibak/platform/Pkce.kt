package pro.s3810.akibak.platform

/**
 * PKCE verifier, challenge and state for an OAuth redirect round-trip.
 */
data class Pkce(val verifier: String, val challenge: String, val state: String)
