/*
 * Checks that Dev0Keys.of trims both values and refuses a blank one or a literal $(DEV0_ID). It
 * also checks that ApiTarget.set answers Prod for Dev0 until keys exist.
 */
package pro.s3810.akibak.api

import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

class ApiTargetTest {
    /**
     * ApiTarget is process-wide, so each test restores Prod with no keys.
     */
    @After fun reset() { ApiTarget.keys = null; ApiTarget.set(Endpoint.Prod) }

    @Test fun dev0NeedsBothKeys() {
        assertNull(Dev0Keys.of("id", " "))
        assertNull(Dev0Keys.of("$(DEV0_ID)", "secret"))
        assertEquals(Dev0Keys("id", "secret"), Dev0Keys.of(" id ", "secret "))

        ApiTarget.keys = null
        assertEquals(Endpoint.Prod, ApiTarget.set(Endpoint.Dev0))
        ApiTarget.keys = Dev0Keys.of("id", "secret")
        assertEquals(Endpoint.Dev0, ApiTarget.set(Endpoint.Dev0))
        assertEquals(Endpoint.Prod, Endpoint.of("nope"))
    }
}
