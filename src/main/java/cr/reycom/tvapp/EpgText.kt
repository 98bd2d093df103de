/*
 * fixes mis-decoded accent characters in EPG text and formats epoch seconds as HH:mm in the
 * device's default time zone.
 */
package cr.reycom.tvapp

import java.util.Calendar
import java.util.Locale

object EpgText {

    // caracteres mal decodificados -> caracter acentuado correcto
    private val MAPA = mapOf(
        'Æ' to 'á', 'Ø' to 'é', 'Ŧ' to 'í', 'ð' to 'ó', 'œ' to 'ú',
        'æ' to 'ñ', 'þ' to 'ü', 'Ŀ' to 'ç', '\u0133' to 'ö',
        '©' to 'Ó', 'Ð' to 'â', 'ª' to 'ã', '\u2126' to 'à', 'º' to 'ë', '”' to 'º', 'Þ' to 'ì',
        'Ł' to 'è', 'Œ' to 'ê', 'Ħ' to 'ä', 'ħ' to 'ô', 'ŉ' to 'ï', 'ŧ' to 'ý', 'đ' to 'ò', 'ß' to 'û',
    )

    fun arreglarAcentos(s: String): String {
        if (s.isEmpty()) return s
        val sb = StringBuilder(s.length)
        // maps each char on its own and passes unmapped ones through, so applying it twice turns
        // '”' into 'ë'.
        for (c in s) sb.append(MAPA[c] ?: c)
        return sb.toString()
    }

    fun hora(sec: Long): String {
        // zero or negative means no time and gives an empty string.
        if (sec <= 0L) return ""
        val c = Calendar.getInstance()
        c.timeInMillis = sec * 1000L
        return String.format(
            Locale.US, "%02d:%02d",
            c.get(Calendar.HOUR_OF_DAY), c.get(Calendar.MINUTE),
        )
    }
}
