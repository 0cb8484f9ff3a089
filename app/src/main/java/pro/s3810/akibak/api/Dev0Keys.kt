/*
 * Client id and secret pair with a validating factory.
 */
package pro.s3810.akibak.api

data class Dev0Keys(val clientId: String, val clientSecret: String) {
    companion object {
        /**
         * Returns null when either value is null, blank or starts with "$("; otherwise both are
         * trimmed, so " ab " becomes "ab".
         */
        fun of(id: String?, secret: String?): Dev0Keys? =
            if (!id.isNullOrBlank() && !secret.isNullOrBlank()
                && !id.startsWith("$(") && !secret.startsWith("$(")
            ) {
                Dev0Keys(id.trim(), secret.trim())
            } else null
    }
}
