/*
 * Keeps the app's theme and chat-layout preferences in one private SharedPreferences file and
 * turns them into a Material 3 colour scheme. Every update function writes its key with apply()
 * and then bumps a shared Compose int state. selectedColorScheme reads that state, so any
 * composable that calls it recomposes and re-reads the preferences after each change. The scheme
 * is picked from twelve fixed palettes by style, the caller's dark flag and the high-contrast
 * flag. A dark high-contrast choice then gets extra overrides.
 */
package com.synonix.app.ui

import android.content.Context
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.material3.ColorScheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.ui.graphics.Color

/**
 * Every reader and writer below opens this file name. Renaming it means values saved under the old
 * name are no longer read.
 */
private const val THEME_PREFS = "synonix_theme_preferences"

/**
 * Only changes to this value matter, not the number itself. Each update function increments it
 * after writing, and selectedColorScheme reads it so Compose can track it.
 */
private val themeRevision = mutableIntStateOf(0)
/**
 * These strings must match the when branches in selectedColorScheme exactly. Any other stored
 * value falls through to the purple schemes. The first entry is also the default in
 * currentThemeStyle.
 */
val themeChoices = listOf("紫藤", "湖蓝", "森林", "暖橙")
/**
 * The first entry is the default returned by currentAppearanceMode. selectedColorScheme does not
 * read this mode; the caller passes darkTheme directly.
 */
val appearanceChoices = listOf("跟随系统", "浅色模式", "深色模式")

/**
 * The style is stored as given, without checking it against themeChoices. An unknown value
 * silently gives the purple palettes.
 */
fun updateThemeStyle(context: Context, style: String) {
    context.getSharedPreferences(THEME_PREFS, Context.MODE_PRIVATE).edit().putString("style", style).apply()
    // This increment must come after the write. apply() updates the in-memory preferences at once,
    // so the recomposition it triggers reads the new value.
    themeRevision.intValue += 1
}

/**
 * The elvis operator covers the nullable platform return of getString. An unset key and a null
 * both give "紫藤".
 */
fun currentThemeStyle(context: Context): String =
    context.getSharedPreferences(THEME_PREFS, Context.MODE_PRIVATE).getString("style", "紫藤") ?: "紫藤"

/**
 * The mode is stored unchecked, like the style.
 */
fun updateAppearanceMode(context: Context, mode: String) {
    context.getSharedPreferences(THEME_PREFS, Context.MODE_PRIVATE).edit().putString("appearance", mode).apply()
    themeRevision.intValue += 1
}

/**
 * Returns "跟随系统" when the key was never written.
 */
fun currentAppearanceMode(context: Context): String =
    context.getSharedPreferences(THEME_PREFS, Context.MODE_PRIVATE).getString("appearance", "跟随系统") ?: "跟随系统"

/**
 * The flag is written as a Boolean, and the revision bump recomposes readers.
 */
fun updateHighContrast(context: Context, enabled: Boolean) {
    context.getSharedPreferences(THEME_PREFS, Context.MODE_PRIVATE).edit().putBoolean("high_contrast", enabled).apply()
    themeRevision.intValue += 1
}

/**
 * High contrast defaults to true. On a fresh install in light mode, the style picks its strong
 * light scheme, not its soft one.
 */
fun currentHighContrast(context: Context): Boolean =
    context.getSharedPreferences(THEME_PREFS, Context.MODE_PRIVATE).getBoolean("high_contrast", true)

/**
 * Reads all preferences synchronously on each composition. For example, with style "森林": light
 * mode with high contrast gives greenScheme, light without gives greenSoftScheme, and dark gives
 * greenDarkScheme, which gets the overrides below only when high contrast is on.
 */
@Composable
fun selectedColorScheme(context: Context, darkTheme: Boolean): ColorScheme {
    // Reading the revision makes callers recompose whenever a theme preference changes.
    themeRevision.intValue
    // In light mode this flag only chooses between the strong and soft palettes. In dark mode the
    // base palette is the same either way.
    val highContrast = currentHighContrast(context)
    // The else branch covers "紫藤" and every unrecognised string, so the purple palettes are the
    // fallback.
    val base = when (currentThemeStyle(context)) {
        "湖蓝" -> if (darkTheme) blueDarkScheme else if (highContrast) blueScheme else blueSoftScheme
        "森林" -> if (darkTheme) greenDarkScheme else if (highContrast) greenScheme else greenSoftScheme
        "暖橙" -> if (darkTheme) orangeDarkScheme else if (highContrast) orangeScheme else orangeSoftScheme
        else -> if (darkTheme) purpleDarkScheme else if (highContrast) purpleScheme else purpleSoftScheme
    }
    // Only the dark high-contrast case is changed here, because light high contrast is already
    // handled by the palette choice above.
    val strengthened = if (darkTheme && highContrast) {
        // copy keeps every role not listed. The new surface also becomes the background in the
        // return step, so both turn the darker shade.
        base.copy(
            onPrimaryContainer = Color.White,
            onSecondaryContainer = Color.White,
            onTertiaryContainer = Color.White,
            surface = Color(0xFF0D0B10),
            onSurface = Color.White,
            onSurfaceVariant = Color(0xFFF0EAF4),
            outlineVariant = Color(0xFFA79BAA),
            surfaceContainerLowest = Color(0xFF19151E)
        )
    } else base
    // The background always follows the surface colour.
    return strengthened.copy(background = strengthened.surface)
}

/**
 * Returns the default value when unset. Like the other readers, it does not read the revision
 * state itself.
 */
fun currentChatLayoutStyle(context: Context): String =
    context.getSharedPreferences(THEME_PREFS, Context.MODE_PRIVATE).getString("chat_layout", "tele") ?: "tele"

/**
 * Bumps the same revision as the theme setters, even though the colour scheme ignores this key.
 * Composables that call selectedColorScheme therefore recompose and can pick up the new layout.
 */
fun updateChatLayoutStyle(context: Context, value: String) {
    context.getSharedPreferences(THEME_PREFS, Context.MODE_PRIVATE).edit().putString("chat_layout", value).apply()
    themeRevision.intValue += 1
}

/**
 * Only one stored value moves outgoing messages to the end. The default and any other string keep
 * them at the start.
 */
fun outgoingChatArrangement(context: Context): Arrangement.Horizontal =
    if (currentChatLayoutStyle(context) == "wechat") Arrangement.End else Arrangement.Start

/**
 * Soft light purple, used in light mode without high contrast. Roles not set here keep
 * lightColorScheme's defaults. The background is replaced with the surface in selectedColorScheme
 * anyway.
 */
private val purpleSoftScheme = lightColorScheme(
    primary = Color(0xFF6750A4), onPrimary = Color.White, primaryContainer = Color(0xFFEADDFF), onPrimaryContainer = Color(0xFF21005D),
    secondary = Color(0xFF635A75), secondaryContainer = Color(0xFFE8DEF8), onSecondaryContainer = Color(0xFF1D192B),
    tertiaryContainer = Color(0xFFFFD8E4), onTertiaryContainer = Color(0xFF31111D),
    surface = Color(0xFFFEF7FF), onSurface = Color(0xFF1D1B20), onSurfaceVariant = Color(0xFF49454F),
    outline = Color(0xFF79747E), outlineVariant = Color(0xFFCAC4D0),
    surfaceContainer = Color(0xFFF3EDF7), surfaceContainerHigh = Color(0xFFECE6F0), surfaceContainerHighest = Color(0xFFE6E0E9), surfaceContainerLow = Color(0xFFF7F2FA))

/**
 * Strong light purple, which is also the fresh-install light default. Unlike the other palettes,
 * it also sets the inverse and error roles.
 */
private val purpleScheme = lightColorScheme(
    primary = Color(0xFF583E94), onPrimary = Color(0xFFFFFFFF), primaryContainer = Color(0xFFDCCBFF), onPrimaryContainer = Color(0xFF21005D),
    inversePrimary = Color(0xFFD0BCFF),
    secondary = Color(0xFF635A75), secondaryContainer = Color(0xFFE8DEF8), onSecondaryContainer = Color(0xFF1D192B),
    tertiaryContainer = Color(0xFFFFD8E4), onTertiaryContainer = Color(0xFF31111D),
    surface = Color(0xFFFEF7FF), onSurface = Color(0xFF17141B), onSurfaceVariant = Color(0xFF403A46),
    inverseSurface = Color(0xFF322F35), inverseOnSurface = Color(0xFFF5EFF7),
    error = Color(0xFFB3261E), onError = Color(0xFFFFFFFF), errorContainer = Color(0xFFF9DEDC), onErrorContainer = Color(0xFF410E0B),
    outline = Color(0xFF655E6B), outlineVariant = Color(0xFFBDB2C5),
    surfaceContainer = Color(0xFFEFE7F4), surfaceContainerHigh = Color(0xFFE4DBEA), surfaceContainerHighest = Color(0xFFD9CFE0), surfaceContainerLow = Color(0xFFF6EFFA))

/**
 * Dark purple is the base for dark mode with the default or an unknown style. With high contrast,
 * its surface and on-colour roles are overridden.
 */
private val purpleDarkScheme = darkColorScheme(
    primary = Color(0xFFD4C2FF), onPrimary = Color(0xFF2D126B), primaryContainer = Color(0xFF49317E), onPrimaryContainer = Color(0xFFEADDFF),
    secondary = Color(0xFFCDC2DC), secondaryContainer = Color(0xFF4A425A), onSecondaryContainer = Color(0xFFE8DEF8),
    tertiaryContainer = Color(0xFF633B48), onTertiaryContainer = Color(0xFFFFD8E4),
    surface = Color(0xFF151218), onSurface = Color(0xFFF5EFF7), onSurfaceVariant = Color(0xFFD6CEDA),
    outline = Color(0xFFACA3B1), outlineVariant = Color(0xFF514A55),
    surfaceContainer = Color(0xFF241F27), surfaceContainerHigh = Color(0xFF302A33), surfaceContainerHighest = Color(0xFF3B343E), surfaceContainerLow = Color(0xFF1D1920))

/**
 * Soft light blue, chosen for "湖蓝" when high contrast is off.
 */
private val blueSoftScheme = lightColorScheme(
    primary = Color(0xFF34658A), onPrimary = Color.White, primaryContainer = Color(0xFFD0E8FF), onPrimaryContainer = Color(0xFF0B2F47),
    secondary = Color(0xFF5B6470), secondaryContainer = Color(0xFFDDEAF7), onSecondaryContainer = Color(0xFF182833),
    tertiaryContainer = Color(0xFFEDE2FF), onTertiaryContainer = Color(0xFF281A3E),
    surface = Color(0xFFFAFAFF), onSurface = Color(0xFF1A1C1E), onSurfaceVariant = Color(0xFF454A50),
    outline = Color(0xFF757A80), outlineVariant = Color(0xFFC5CAD0),
    surfaceContainer = Color(0xFFEDF2F7), surfaceContainerHigh = Color(0xFFE6EBF1), surfaceContainerHighest = Color(0xFFDFE5EB), surfaceContainerLow = Color(0xFFF3F6FA))

/**
 * Strong light blue, chosen for "湖蓝" in light mode with high contrast on.
 */
private val blueScheme = lightColorScheme(
    primary = Color(0xFF005886), onPrimary = Color.White, primaryContainer = Color(0xFFB8DCFF), onPrimaryContainer = Color(0xFF001D32),
    secondary = Color(0xFF52606E), secondaryContainer = Color(0xFFD5E4F7), onSecondaryContainer = Color(0xFF0E1D2A),
    tertiaryContainer = Color(0xFFEADCF8), onTertiaryContainer = Color(0xFF251532),
    surface = Color(0xFFF8F9FF), onSurface = Color(0xFF12181D), onSurfaceVariant = Color(0xFF37434B),
    outline = Color(0xFF5E6971), outlineVariant = Color(0xFFADB9C2),
    surfaceContainer = Color(0xFFE3ECF4), surfaceContainerHigh = Color(0xFFD7E2EC), surfaceContainerHighest = Color(0xFFCBD8E3), surfaceContainerLow = Color(0xFFEEF4FA))

/**
 * Dark blue, used for "湖蓝" in dark mode whether or not high contrast is on.
 */
private val blueDarkScheme = darkColorScheme(
    primary = Color(0xFF8DCDFF), onPrimary = Color(0xFF00344F), primaryContainer = Color(0xFF004B70), onPrimaryContainer = Color(0xFFC7E7FF),
    secondary = Color(0xFFB9C8D8), secondaryContainer = Color(0xFF384956), onSecondaryContainer = Color(0xFFD5E4F7),
    tertiaryContainer = Color(0xFF514367), onTertiaryContainer = Color(0xFFEADCF8),
    surface = Color(0xFF101417), onSurface = Color(0xFFF0F4F8), onSurfaceVariant = Color(0xFFC9D3DB),
    outline = Color(0xFFA6B1B9), outlineVariant = Color(0xFF46525A),
    surfaceContainer = Color(0xFF1E2429), surfaceContainerHigh = Color(0xFF293036), surfaceContainerHighest = Color(0xFF343C43), surfaceContainerLow = Color(0xFF181C20))

/**
 * Soft light green, chosen for "森林" when high contrast is off.
 */
private val greenSoftScheme = lightColorScheme(
    primary = Color(0xFF4A6540), onPrimary = Color.White, primaryContainer = Color(0xFFD3EBC6), onPrimaryContainer = Color(0xFF142A0E),
    secondary = Color(0xFF5C6656), secondaryContainer = Color(0xFFE0EBDC), onSecondaryContainer = Color(0xFF1C2818),
    tertiaryContainer = Color(0xFFD5EEF0), onTertiaryContainer = Color(0xFF14282A),
    surface = Color(0xFFFAFBF7), onSurface = Color(0xFF1A1C18), onSurfaceVariant = Color(0xFF454941),
    outline = Color(0xFF757970), outlineVariant = Color(0xFFC5C9C0),
    surfaceContainer = Color(0xFFEEF3EA), surfaceContainerHigh = Color(0xFFE7ECE3), surfaceContainerHighest = Color(0xFFE0E6DC), surfaceContainerLow = Color(0xFFF4F7F1))

/**
 * Strong light green, chosen for "森林" in light mode with high contrast on.
 */
private val greenScheme = lightColorScheme(
    primary = Color(0xFF2E5D18), onPrimary = Color.White, primaryContainer = Color(0xFFA8E886), onPrimaryContainer = Color(0xFF072100),
    secondary = Color(0xFF55624C), secondaryContainer = Color(0xFFD9E7CB), onSecondaryContainer = Color(0xFF131F0D),
    tertiaryContainer = Color(0xFFBCECEB), onTertiaryContainer = Color(0xFF002021),
    surface = Color(0xFFF8FAF0), onSurface = Color(0xFF141811), onSurfaceVariant = Color(0xFF384333),
    outline = Color(0xFF626D5C), outlineVariant = Color(0xFFB1BDA8),
    surfaceContainer = Color(0xFFE5ECDE), surfaceContainerHigh = Color(0xFFD8E2CF), surfaceContainerHighest = Color(0xFFCCD8C2), surfaceContainerLow = Color(0xFFF0F5E9))

/**
 * Dark green, used for "森林" in dark mode whether or not high contrast is on.
 */
private val greenDarkScheme = darkColorScheme(
    primary = Color(0xFFA8E886), onPrimary = Color(0xFF123800), primaryContainer = Color(0xFF24520F), onPrimaryContainer = Color(0xFFC4F5A9),
    secondary = Color(0xFFBDCCB2), secondaryContainer = Color(0xFF3D4A36), onSecondaryContainer = Color(0xFFD9E7CB),
    tertiaryContainer = Color(0xFF164F54), onTertiaryContainer = Color(0xFFBCECEB),
    surface = Color(0xFF11150F), onSurface = Color(0xFFF1F6EB), onSurfaceVariant = Color(0xFFCBD6C4),
    outline = Color(0xFFA8B3A1), outlineVariant = Color(0xFF495443),
    surfaceContainer = Color(0xFF1F251D), surfaceContainerHigh = Color(0xFF2A3127), surfaceContainerHighest = Color(0xFF353D31), surfaceContainerLow = Color(0xFF181D16))

/**
 * Soft light orange, chosen for "暖橙" when high contrast is off.
 */
private val orangeSoftScheme = lightColorScheme(
    primary = Color(0xFF8B5A28), onPrimary = Color.White, primaryContainer = Color(0xFFFFDDBB), onPrimaryContainer = Color(0xFF2E1905),
    secondary = Color(0xFF6E5C4A), secondaryContainer = Color(0xFFF5E2D0), onSecondaryContainer = Color(0xFF291B0E),
    tertiaryContainer = Color(0xFFE1ECCB), onTertiaryContainer = Color(0xFF1C2510),
    surface = Color(0xFFFFF9F5), onSurface = Color(0xFF201A16), onSurfaceVariant = Color(0xFF51463D),
    outline = Color(0xFF83776D), outlineVariant = Color(0xFFD5C4B7),
    surfaceContainer = Color(0xFFF7EDE5), surfaceContainerHigh = Color(0xFFF0E6DD), surfaceContainerHighest = Color(0xFFE9DFD6), surfaceContainerLow = Color(0xFFFBF3ED))

/**
 * Strong light orange, chosen for "暖橙" in light mode with high contrast on.
 */
private val orangeScheme = lightColorScheme(
    primary = Color(0xFF7A4500), onPrimary = Color.White, primaryContainer = Color(0xFFFFD09A), onPrimaryContainer = Color(0xFF2C1600),
    secondary = Color(0xFF725A42), secondaryContainer = Color(0xFFFFDCBF), onSecondaryContainer = Color(0xFF291806),
    tertiaryContainer = Color(0xFFD5E8B5), onTertiaryContainer = Color(0xFF111F03),
    surface = Color(0xFFFFF8F4), onSurface = Color(0xFF1C1510), onSurfaceVariant = Color(0xFF493B31),
    outline = Color(0xFF6E5E52), outlineVariant = Color(0xFFC2B0A2),
    surfaceContainer = Color(0xFFF5E5D9), surfaceContainerHigh = Color(0xFFEAD8CA), surfaceContainerHighest = Color(0xFFDFCBBB), surfaceContainerLow = Color(0xFFFDF0E6))

/**
 * Dark orange, used for "暖橙" in dark mode. With high contrast, selectedColorScheme overrides its
 * surface and on-colour roles.
 */
private val orangeDarkScheme = darkColorScheme(
    primary = Color(0xFFFFB86A), onPrimary = Color(0xFF482500), primaryContainer = Color(0xFF673700), onPrimaryContainer = Color(0xFFFFDDB9),
    secondary = Color(0xFFE1C1A5), secondaryContainer = Color(0xFF554330), onSecondaryContainer = Color(0xFFFFDCBF),
    tertiaryContainer = Color(0xFF3F512C), onTertiaryContainer = Color(0xFFD5E8B5),
    surface = Color(0xFF17120E), onSurface = Color(0xFFFFF1E8), onSurfaceVariant = Color(0xFFE2D0C2),
    outline = Color(0xFFBBA99B), outlineVariant = Color(0xFF5B4B40),
    surfaceContainer = Color(0xFF28201A), surfaceContainerHigh = Color(0xFF352B23), surfaceContainerHighest = Color(0xFF42362C), surfaceContainerLow = Color(0xFF201914))
