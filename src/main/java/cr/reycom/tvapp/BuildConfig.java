package cr.reycom.tvapp;

/**
 * Constantes generadas en tiempo de compilación según el flavor activo.
 */
public final class BuildConfig {
    public static final String  APPLICATION_ID = "cr.reycom.tvapp.compat";
    public static final boolean HAS_VLC      = false;
    public static final boolean SW_FALLBACK  = true;
    public static final String  FLAVOR       = "compatible";
    public static final String  BUILD_TYPE   = "debug";
    public static final boolean DEBUG        = Boolean.parseBoolean("true");

    public static final int    VERSION_CODE  = 63;
    public static final String VERSION_NAME  = "0.7.14-compat";

    // Manifiesto y APK de actualización propios de este flavor.
    public static final String UPDATE_MANIFEST = "compatible.json";
    public static final String UPDATE_APK      = "compatible.apk";

    // Miniaturas de canales; SHOW_THUMBS=false apaga la feature.
    public static final boolean SHOW_THUMBS    = false;
    public static final String  THUMBS_BASE    = "";
}
