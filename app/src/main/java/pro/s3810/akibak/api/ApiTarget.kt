package pro.s3810.akibak.api

/** Process-wide pointer to "which environment are we hitting", plus the
 *  optional dev keys. Dev0 is only selectable when keys are present. */
object ApiTarget {
    var current: Endpoint = Endpoint.Prod
        private set
    /**
     * Assign keys before calling set(Dev0); clearing them later leaves current unchanged.
     */
    var keys: Dev0Keys? = null

    fun set(e: Endpoint): Endpoint {
        // Dev0 without keys silently falls back to Prod, so callers should use the returned value.
        current = if (e == Endpoint.Dev0 && keys == null) Endpoint.Prod else e
        return current
    }
}
