/*
 * Holds the state of a TV channel app as Compose state and moves the user between the login,
 * channel list and player screens. connect() logs in through the Xtream API and loads the channel
 * list, and cargarLab() loads a lab list in its place. Every channel change (a tap, next/prev,
 * typed digits, a deep link, a transport toggle) goes through openAt(), which builds the stream
 * URL and switches to the player. Per-channel flags, favorites, scale mode and credentials are
 * kept in one SharedPreferences file. Update checks, downloads and EPG requests run in
 * viewModelScope coroutines, with the blocking work moved to Dispatchers.IO.
 */
package cr.reycom.tvapp

import android.app.Application
import android.os.SystemClock
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Extends AndroidViewModel so getApplication() can supply the context that LabMode, Binding and
 * Updater need.
 */
class AppViewModel(app: Application) : AndroidViewModel(app) {

    /**
     * The same preferences file holds the saved login, the channel id sets, the scale mode and the
     * device-wide SW flag.
     */
    private val prefs = app.getSharedPreferences("reycomtv_login", android.content.Context.MODE_PRIVATE)
    // Servidor fijo: la app solo pide usuario y clave, no el host.
    // Las propiedades reycomtv.host / reycomtv.port lo apuntan a otra máquina (pruebas, stubs/).
    val host = System.getProperty("reycomtv.host") ?: "media-server.example"
    val port = System.getProperty("reycomtv.port") ?: "25461"

    var screen by mutableStateOf<Screen>(Screen.Login)
        private set
    /**
     * These load the saved credentials at startup. The UI can edit them freely, but they are only
     * written back by saveLogin() after a successful connect().
     */
    var user by mutableStateOf(prefs.getString("user", "") ?: "")
    var pass by mutableStateOf(prefs.getString("pass", "") ?: "")
    /**
     * Set to true when connect() or cargarLab() starts and cleared on every way out, including the
     * early return on a rejected login.
     */
    var loading by mutableStateOf(false)
        private set
    var error by mutableStateOf<String?>(null)
        private set
    /**
     * The whole list is replaced by connect() or cargarLab(). Numbers typed with the remote are
     * 1-based positions in this list.
     */
    var streams by mutableStateOf<List<LiveStream>>(emptyList())
        private set
    var query by mutableStateOf("")
    // Selección numérica con control remoto: dígitos acumulados + salto automático.
    var numberEntry by mutableStateOf("")
        private set
    /**
     * Holds the pending jump for typed digits. Each new digit cancels it, so only the timer
     * started by the last key ever fires.
     */
    private var numberJob: Job? = null
    /**
     * Index into streams, or -1 before any openAt() succeeds. next() and prev() step from this
     * value.
     */
    var currentIndex by mutableStateOf(-1)
        private set
    var currentUrl by mutableStateOf<String?>(null)
        private set
    var currentName by mutableStateOf("")
        private set
    // Transporte del lab: ON = multicast, OFF = unicast.
    var labMulticast by mutableStateOf(true)
        private set
    // true mientras la lista de canales es la del lab (cargarLab), no la del servidor.
    private var labCargado = false
    // Queda en false tras cada cambio de canal hasta que el Player lo marca consumido.
    @Volatile var zapConsumed = true
        private set
    var updateStatus by mutableStateOf("")
        private set
    // Actualización detectada en segundo plano (banner).
    var updateAvailable by mutableStateOf<Updater.Info?>(null)
        private set

    // Canales que necesitaron decodificación por software; persistidos en SharedPreferences.
    private val swChannels = prefs.getStringSet("sw_channels", emptySet())!!
        .mapNotNull { it.toIntOrNull() }.toMutableSet()

    // Si los canales que trabaron el HW llegan a deviceSwThreshold, este aparato
    // arranca todos los canales en SW.
    var deviceDefaultSw = prefs.getBoolean("device_default_sw", false)
        private set
    private val deviceSwThreshold = 3
    // Favoritos: streamIds persistidos en SharedPreferences.
    var favorites by mutableStateOf<Set<Int>>(
        prefs.getStringSet("favorites", emptySet())!!
            .mapNotNull { it.toIntOrNull() }
            .toSet()
    )
        private set
    var showFavoritesOnly by mutableStateOf(false)
    // "Muertos" — canales que fallaron al reproducir. Persistido entre sesiones.
    private val deadChannels = prefs.getStringSet("dead_channels", emptySet())!!
        .mapNotNull { it.toIntOrNull() }.toMutableSet()
    fun isDead(streamId: Int): Boolean = deadChannels.contains(streamId)
    fun markDead(streamId: Int) {
        if (streamId < 0) return
        // add() returns false for an id that is already present, so the preferences are only
        // rewritten when the set really changes. A new string set is written each time.
        if (deadChannels.add(streamId)) {
            prefs.edit().putStringSet("dead_channels", deadChannels.map { it.toString() }.toSet()).apply()
        }
    }

    // Canales marcados para VLC. Persistido entre sesiones.
    private val vlcChannels = prefs.getStringSet("vlc_channels", emptySet())!!
        .mapNotNull { it.toIntOrNull() }.toMutableSet()
    fun needsVlc(streamId: Int): Boolean = vlcChannels.contains(streamId)
    fun markVlc(streamId: Int) {
        if (streamId < 0) return
        if (vlcChannels.add(streamId)) {
            prefs.edit().putStringSet("vlc_channels", vlcChannels.map { it.toString() }.toSet()).apply()
        }
    }
    /**
     * Negative ids are not filtered out here. Removing an id that is not present has no effect and
     * writes nothing.
     */
    fun unmarkVlc(streamId: Int) {
        if (vlcChannels.remove(streamId)) {
            prefs.edit().putStringSet("vlc_channels", vlcChannels.map { it.toString() }.toSet()).apply()
        }
    }

    /**
     * On success this switches to lab mode and the channel screen. On failure it stays on the
     * current screen and only sets error. loading is cleared after either outcome.
     */
    fun cargarLab() {
        error = null
        loading = true
        viewModelScope.launch {
            try {
                streams = withContext(Dispatchers.IO) { LabMode.cargar(getApplication()) }
                labCargado = true
                screen = Screen.Channels
            } catch (e: Exception) {
                error = "No se pudo leer la lista del lab: ${e.message ?: e}"
            }
            loading = false
        }
    }

    internal fun baseUrl() = "http://${host.trim()}:${port.trim()}/"

    private fun saveLogin() {
        prefs.edit()
            .putString("user", user.trim())
            .putString("pass", pass.trim())
            .apply()
    }

    /**
     * Logs in automatically only when both saved values are non-blank. The silent update check
     * starts either way.
     */
    init {
        // Re-enter directo si ya hay credenciales guardadas
        if (user.isNotBlank() && pass.isNotBlank()) connect()
        // Update check silencioso al arranque: si hay versión nueva,
        // muestra banner global arriba sin bloquear.
        checkForUpdatesSilently()
    }

    fun connect() {
        error = null
        loading = true
        viewModelScope.launch {
            try {
                // Order matters below: the credentials are saved only after the channel list is
                // fetched, and the pending deep link is handled after the screen becomes Channels
                // so the player can open on top of it.
                val api = Xtream.api(baseUrl())
                val resp = api.login(user.trim(), pass.trim())
                // A missing userInfo gives a null auth, which also counts as a rejection, because
                // only exactly 1 is accepted.
                if (resp.userInfo?.auth != 1) {
                    error = "Login rechazado (auth=${resp.userInfo?.auth}, status=${resp.userInfo?.status})"
                    loading = false
                    return@launch
                }
                streams = api.liveStreams(user.trim(), pass.trim())
                labCargado = false
                saveLogin()
                // Check-in del aparato.
                Binding.checkIn(getApplication(), user.trim())
                screen = Screen.Channels
                // Consumir el deep-link pendiente, si quedó guardado.
                consumePendingOpen()
            } catch (e: Exception) {
                // Any failure, including a network error, leaves the screen unchanged and shows
                // the exception text.
                error = e.message ?: e.toString()
            }
            loading = false
        }
    }

    /** El Player confirmó el cambio de canal. */
    fun markZapConsumed() { zapConsumed = true }

    /** Momento y número del último cambio de canal. */
    var zapStartMs = 0L; private set
    /**
     * Counts every successful channel change, so log lines can be matched to a specific zap.
     */
    var zapSeq = 0; private set

    fun openAt(i: Int) {
        // An index out of range is silently ignored. This is what makes next() on the last channel
        // and prev() on the first one (index -1) do nothing.
        if (i !in streams.indices) return
        val s = streams[i]
        // Sin URL para el canal: se informa y no se cambia de canal.
        val url = if (labCargado) LabMode.url(s.streamId, labMulticast)
            else Xtream.streamUrl(baseUrl(), user.trim(), pass.trim(), s.streamId)
        // When there is no URL, error is set and the current channel, screen and zap counters are
        // left as they were.
        if (url.isNullOrBlank()) {
            error = "El canal '${s.name}' no tiene dirección ${if (labMulticast) "multicast" else "unicast"} en la lista del lab. Probá ↻ Recargar."
            RemoteLog.log("LAB sin ruta para streamId=${s.streamId} multicast=$labMulticast")
            return
        }
        // elapsedRealtime is monotonic, so the zap timing is not affected by changes to the wall
        // clock.
        zapStartMs = SystemClock.elapsedRealtime(); zapSeq++
        zapConsumed = false
        currentIndex = i
        currentUrl = url
        currentName = s.name
        RemoteLog.log("zap#$zapSeq streamId=${s.streamId} '${s.name}'")
        screen = Screen.Player
    }

    /** Lab: alterna el transporte (multicast ↔ unicast) y re-entra al canal actual. */
    fun toggleLabTransporte() {
        // Reopening the current channel makes the new transport take effect at once. If that
        // transport has no URL, openAt() keeps the old channel and reports an error.
        labMulticast = !labMulticast
        RemoteLog.log("LAB transporte=${if (labMulticast) "multicast" else "unicast"}")
        if (currentIndex >= 0) openAt(currentIndex)
    }

    /**
     * indexOf returns -1 for a stream that is not in the current list, and openAt() ignores that
     * index.
     */
    fun open(stream: LiveStream) = openAt(streams.indexOf(stream))

    // Deep link: abrir un canal por ID y/o nombre. Si la lista ya está cargada → abrir
    // directo. Si no, encolar y dejar que connect() lo consuma una vez que `streams`
    // se haya poblado.
    private var pendingOpenId: Int? = null
    private var pendingOpenName: String? = null

    /**
     * A new request replaces any older pending one. When no list is loaded yet, it waits for
     * connect() to handle it.
     */
    fun requestOpen(byId: Int?, byName: String?) {
        pendingOpenId = byId
        pendingOpenName = byName
        if (streams.isNotEmpty()) consumePendingOpen()
    }

    private fun consumePendingOpen() {
        val id = pendingOpenId
        val name = pendingOpenName
        // The request is cleared before it is resolved, so it runs at most once, even when it
        // matches no channel.
        pendingOpenId = null
        pendingOpenName = null
        if (id == null && name.isNullOrBlank()) return
        val idx = resolveChannelIndex(streams, id, name)
        if (idx >= 0) {
            openAt(idx)
        } else {
            RemoteLog.log("deep-link SIN match id=$id name=$name (streams=${streams.size})")
        }
    }

    fun next() = openAt(currentIndex + 1)
    fun prev() = openAt(currentIndex - 1)

    // Los dígitos se acumulan (hasta 4); tras 2 s sin otra tecla se salta al canal.
    fun pushDigit(d: Int) {
        // Digits are joined as text and only the first four are kept. For example, 0 then 5 gives
        // "05", which becomes 5 and opens index 4 after 2 s. A lone 0 is outside 1..size and is
        // ignored.
        numberEntry = (numberEntry + d).take(4)
        numberJob?.cancel()
        numberJob = viewModelScope.launch {
            delay(2000)
            val n = numberEntry.toIntOrNull()
            numberEntry = ""
            if (n != null && n in 1..streams.size) openAt(n - 1)
        }
    }

    fun toChannels() {
        query = ""
        screen = Screen.Channels
    }
    /**
     * Only switches the screen. The saved credentials, the loaded list and the preferences stay as
     * they are.
     */
    fun logout() { screen = Screen.Login }

    /** Update check silencioso: si hay versión nueva, setea updateAvailable (banner global). */
    fun checkForUpdatesSilently() {
        viewModelScope.launch {
            // Any failure becomes null, so the banner only appears after a check that finds an
            // update.
            val info = try {
                withContext(Dispatchers.IO) { Updater.check(getApplication()) }
            } catch (_: Exception) { null }
            if (info != null) updateAvailable = info
        }
    }

    /** Descarga e instala la actualización disponible. */
    fun installAvailableUpdate() {
        val info = updateAvailable ?: return
        val ctx = getApplication<Application>()
        // The banner is cleared before the download starts, so a second tap finds nothing to
        // install and returns.
        updateAvailable = null
        viewModelScope.launch {
            updateStatus = "Descargando v${info.versionName}…"
            try {
                withContext(Dispatchers.IO) { Updater.downloadAndInstall(ctx, info) }
                updateStatus = "Instalando v${info.versionName} — confirmá en pantalla"
            } catch (e: Exception) {
                updateStatus = "Error al actualizar: ${e.message}"
            }
        }
    }

    /** Oculta el banner sin instalar. */
    fun dismissAvailableUpdate() {
        updateAvailable = null
    }

    /** Check inmediato: busca, descarga e instala una actualización ahora. */
    fun updateNow() {
        val ctx = getApplication<Application>()
        viewModelScope.launch {
            updateStatus = "Buscando actualización…"
            try {
                val info = withContext(Dispatchers.IO) { Updater.check(ctx) }
                if (info == null) {
                    updateStatus = "Ya estás en la última versión ✓"
                    return@launch
                }
                updateStatus = "Descargando v${info.versionName}…"
                withContext(Dispatchers.IO) { Updater.downloadAndInstall(ctx, info) }
                updateStatus = "Instalando v${info.versionName} — confirmá en pantalla"
            } catch (e: Exception) {
                updateStatus = "Error al actualizar: ${e.message}"
            }
        }
    }

    // ── Directiva SW ──────────────────────────────────────────────────────

    /** ¿Este canal debe arrancar en software decoding? (por canal O aparato en SW). */
    fun needsSw(streamId: Int) = deviceDefaultSw || swChannels.contains(streamId)

    /**
     * Marca el canal como "necesita SW". Si los canales que trabaron HW alcanzan
     * [deviceSwThreshold] en este aparato, lo fija en SW por DEFECTO; si no, sigue
     * siendo por canal.
     */
    fun markSw(streamId: Int) {
        // A channel that is already marked returns here, before any write or threshold check.
        if (!swChannels.add(streamId)) return
        prefs.edit().putStringSet("sw_channels", swChannels.map { it.toString() }.toSet()).apply()
        // With a threshold of 3, marking a third distinct channel turns on device-wide SW. Later
        // calls only add to the per-channel set.
        if (!deviceDefaultSw && swChannels.size >= deviceSwThreshold) {
            deviceDefaultSw = true
            prefs.edit().putBoolean("device_default_sw", true).apply()
            RemoteLog.log("DEVICE-DEFAULT-SW: ${swChannels.size} canales trabaron el HW → este aparato arranca en SW por defecto")
        }
    }

    fun isFavorite(streamId: Int) = favorites.contains(streamId)

    fun toggleFavorite(streamId: Int) {
        if (streamId < 0) return
        // Asignación nueva (no .add/.remove) para que Compose detecte el cambio
        // y recompose la grilla.
        favorites = if (favorites.contains(streamId)) favorites - streamId else favorites + streamId
        prefs.edit().putStringSet("favorites", favorites.map { it.toString() }.toSet()).apply()
    }

    // ── Modo de ajuste (aspect ratio) ────────────────────────────────────────
    // 0=Ajustar, 1=Llenar, 2=Estirar; persistido en SharedPreferences.
    var scaleMode by mutableStateOf(prefs.getInt("scale_mode", 0))
        private set
    fun cycleScaleMode() {
        // Cycles 0→1→2→0. A stored value outside that range still wraps: for example, (5+1)%3
        // gives 0.
        scaleMode = (scaleMode + 1) % 3
        prefs.edit().putInt("scale_mode", scaleMode).apply()
        RemoteLog.log("scale-mode=${scaleModeName()}")
    }

    /**
     * Any value other than 1 or 2 is named "Ajustar", which matches the default mode 0.
     */
    fun scaleModeName(mode: Int = scaleMode): String = when (mode) {
        1 -> "Llenar"
        2 -> "Estirar"
        else -> "Ajustar"
    }

    // EPG: programa ahora/siguiente por streamId, cacheado en memoria.
    var epg by mutableStateOf<Map<Int, EpgAhora>>(emptyMap())
        private set
    /**
     * Holds the ids with a request in progress, so repeated calls for the same channel do not
     * start parallel fetches.
     */
    private val epgPidiendo = mutableSetOf<Int>()

    /**
     * Pide EPG para un canal (2 entradas: actual y siguiente). streamId negativo = no-op.
     */
    fun pedirEpg(streamId: Int) {
        if (streamId < 0) return
        // The time is in epoch seconds, the unit used by revisarSec.
        val nowSeg = System.currentTimeMillis() / 1000
        // Con caché vigente no se vuelve a pedir.
        epg[streamId]?.let { if (nowSeg < it.revisarSec) return }
        // add() returns false while a request for this channel is still running.
        if (!epgPidiendo.add(streamId)) return
        viewModelScope.launch {
            try {
                val r = withContext(Dispatchers.IO) { Xtream.api(baseUrl()).shortEpg(user.trim(), pass.trim(), streamId, 2) }
                // Assigning a new map lets Compose see the change. The reference time is taken
                // after the response arrives.
                epg = epg + (streamId to EpgPlan.desde(r.listings, System.currentTimeMillis() / 1000))
            } catch (e: Exception) {
                // EPG es cosmético: un fallo nunca es error duro.
            } finally {
                // Removing the id in finally means that after a failure, the next call for this
                // channel tries again.
                epgPidiendo.remove(streamId)
            }
        }
    }

    /** streamId del canal cargado (o -1 si no hay). */
    val currentStreamId: Int get() =
        if (currentIndex in streams.indices) streams[currentIndex].streamId else -1
}
