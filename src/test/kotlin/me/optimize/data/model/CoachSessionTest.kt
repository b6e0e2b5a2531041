package me.optimize.data.model

import me.optimize.features.coach.CoachClass
import org.junit.Assert.assertEquals
import org.junit.Test

/** A session's class is stored as a name; the default, lower-case "i", is class I. */
class CoachSessionTest {
    @Test
    fun storedClassNamesReadBack() {
        val session = CoachSession()
        assertEquals(CoachClass.I, session.sessionClass)
        session.setSessionClass(CoachClass.III)
        assertEquals(CoachClass.III, session.sessionClass)
    }
}
