/*
 * Checks that parse reads enrollment_code out of JSON text, trims a typed code, and otherwise
 * returns the input as given.
 */
package de.lanrerex.werkstatt

import de.lanrerex.werkstatt.api.EnrollmentCodeParser

import org.junit.Assert.assertEquals
import org.junit.Test

class EnrollmentCodeParserTest {
    @Test
    fun readsTheCodeFromTheQrTextOrTakesTheTypedValue() {
        assertEquals("ABC-123", EnrollmentCodeParser.parse(""" {"enrollment_code": "ABC-123"} """))
        assertEquals("ABC-123", EnrollmentCodeParser.parse("  ABC-123\n"))
        // A blank code, another key or a JSON array all come back unchanged.
        assertEquals("""{"enrollment_code": " "}""", EnrollmentCodeParser.parse("""{"enrollment_code": " "}"""))
        assertEquals("""{"code": "x"}""", EnrollmentCodeParser.parse("""{"code": "x"}"""))
        assertEquals("[1]", EnrollmentCodeParser.parse("[1]"))
    }
}
