/*
 * Checks CoachClass lookup by slug: "class-iii" finds III, the latest class is VIII, and
 * "class-ix", one past it, gives null rather than an error.
 */
package me.optimize

import me.optimize.features.coach.CoachClass
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The account's coach classes arrive as slugs; the coach program is built from what they name. */
@RunWith(RobolectricTestRunner::class)
class CoachClassTest {
    @Test
    fun slugsNameTheirClassAndNothingElse() {
        assertEquals(CoachClass.III, CoachClass.findBySlug("class-iii"))
        assertEquals(CoachClass.VIII, CoachClass.latest)
        assertNull(CoachClass.findBySlug("class-ix"))
    }
}
