/*
 * disabled lab hook: loads no streams and gives no URL for any stream.
 */
package cr.reycom.tvapp

import android.content.Context

object LabMode {

    const val ENABLED = false

    fun cargar(ctx: Context): List<LiveStream> {
        return emptyList()
    }

    fun url(streamId: Int, multicast: Boolean): String? = null
}
