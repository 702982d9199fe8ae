/*
 * Builds the app's Material 3 theme. It resolves dark or light from a saved appearance label and a
 * mode string, then asks a ui helper for the color scheme matching that choice. It wraps the
 * content in MaterialTheme with custom shapes, default typography and the standard motion scheme.
 * Four light color schemes are also declared here as private values.
 */
package com.synonix.app

import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.MotionScheme
import androidx.compose.material3.Shapes
import androidx.compose.material3.Typography
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import com.synonix.app.ui.currentAppearanceMode
import com.synonix.app.ui.selectedColorScheme

// 紫色 Purple
private val Purple = lightColorScheme(
    primary = Color(0xFF583E94),
    onPrimary = Color.White,
    primaryContainer = Color(0xFFDCCBFF),
    onPrimaryContainer = Color(0xFF21005D),
    inversePrimary = Color(0xFFD0BCFF),
    secondary = Color(0xFF635A75),
    secondaryContainer = Color(0xFFE8DEF8),
    onSecondaryContainer = Color(0xFF1D192B),
    tertiaryContainer = Color(0xFFFFD8E4),
    onTertiaryContainer = Color(0xFF31111D),
    surface = Color(0xFFFEF7FF),
    onSurface = Color(0xFF17141B),
    onSurfaceVariant = Color(0xFF403A46),
    inverseSurface = Color(0xFF322F35),
    inverseOnSurface = Color(0xFFF5EFF7),
    error = Color(0xFFB3261E),
    onError = Color.White,
    errorContainer = Color(0xFFF9DEDC),
    onErrorContainer = Color(0xFF410E0B),
    outline = Color(0xFF655E6B),
    outlineVariant = Color(0xFFBDB2C5),
    surfaceContainer = Color(0xFFEFE7F4),
    surfaceContainerHigh = Color(0xFFE4DBEA),
    surfaceContainerHighest = Color(0xFFD9CFE0),
    surfaceContainerLow = Color(0xFFF6EFFA)
)

// 海洋 Ocean
private val Ocean = lightColorScheme(
    primary = Color(0xFF005886),
    onPrimary = Color.White,
    primaryContainer = Color(0xFFB8DCFF),
    onPrimaryContainer = Color(0xFF001D32),
    secondary = Color(0xFF51606F),
    secondaryContainer = Color(0xFFD4E4F6),
    onSecondaryContainer = Color(0xFF0D1D2A),
    tertiaryContainer = Color(0xFFE9DDFF),
    onTertiaryContainer = Color(0xFF211047),
    surface = Color(0xFFF8F9FF),
    onSurface = Color(0xFF12181D),
    onSurfaceVariant = Color(0xFF37434B),
    outline = Color(0xFF5E6971),
    outlineVariant = Color(0xFFADB9C2),
    surfaceContainer = Color(0xFFE3ECF4),
    surfaceContainerHigh = Color(0xFFD7E2EC),
    surfaceContainerHighest = Color(0xFFCBD8E3),
    surfaceContainerLow = Color(0xFFEEF4FA)
)

// 森林 Forest
private val Forest = lightColorScheme(
    primary = Color(0xFF2E5D18),
    onPrimary = Color.White,
    primaryContainer = Color(0xFFA8E886),
    onPrimaryContainer = Color(0xFF082100),
    secondary = Color(0xFF55624C),
    secondaryContainer = Color(0xFFD9E7CB),
    onSecondaryContainer = Color(0xFF131F0D),
    tertiaryContainer = Color(0xFFBCEBF1),
    onTertiaryContainer = Color(0xFF001F24),
    surface = Color(0xFFF8FAF0),
    onSurface = Color(0xFF141811),
    onSurfaceVariant = Color(0xFF384333),
    outline = Color(0xFF626D5C),
    outlineVariant = Color(0xFFB1BDA8),
    surfaceContainer = Color(0xFFE5ECDE),
    surfaceContainerHigh = Color(0xFFD8E2CF),
    surfaceContainerHighest = Color(0xFFCCD8C2),
    surfaceContainerLow = Color(0xFFF0F5E9)
)

// 橙色 Orange
private val Orange = lightColorScheme(
    primary = Color(0xFF7A4500),
    onPrimary = Color.White,
    primaryContainer = Color(0xFFFFD09A),
    onPrimaryContainer = Color(0xFF2C1600),
    secondary = Color(0xFF725A42),
    secondaryContainer = Color(0xFFFFDCBF),
    onSecondaryContainer = Color(0xFF291806),
    tertiaryContainer = Color(0xFFD5E8B5),
    onTertiaryContainer = Color(0xFF111F03),
    surface = Color(0xFFFFF8F4),
    onSurface = Color(0xFF1C1510),
    onSurfaceVariant = Color(0xFF493B31),
    outline = Color(0xFF6E5E52),
    outlineVariant = Color(0xFFC2B0A2),
    surfaceContainer = Color(0xFFF5E5D9),
    surfaceContainerHigh = Color(0xFFEAD8CA),
    surfaceContainerHighest = Color(0xFFDFCBBB),
    surfaceContainerLow = Color(0xFFFDF0E6)
)

/**
 * Corner radii grow from 8 to 28 dp across the five sizes. Large and extraLarge both use 28 dp, so
 * components using either get the same rounding.
 */
private val M3EShapes = Shapes(
    extraSmall = RoundedCornerShape(8.dp),
    small = RoundedCornerShape(12.dp),
    medium = RoundedCornerShape(20.dp),
    large = RoundedCornerShape(28.dp),
    extraLarge = RoundedCornerShape(28.dp),
)

/**
 * mode is read as "dark", "light" or anything else for following the system. It only matters when
 * the saved appearance is neither fixed label.
 */
@Composable
fun M3EAppTheme(
    mode: String,
    content: @Composable () -> Unit
) {
    // The composition's context is what both helpers receive to look up the saved appearance and
    // the color scheme.
    val context = LocalContext.current

    // 读取系统深色模式
    val systemDark = isSystemInDarkTheme()


    // The saved appearance overrides the system setting. The dark label forces dark, the light
    // label forces light, and any other value, including an unknown one, follows mode (the
    // repository's light/dark/system), whose "system" follows the system.
    val appearance = currentAppearanceMode(context)

    // With appearance set to the light label and the system dark, useDark is false whatever mode
    // says. With an unrecognized appearance, mode "system" and a dark system, the inner else
    // yields true.
    val useDark = when (appearance) {
        "深色模式" -> true
        "浅色模式" -> false
        else -> when (mode) { "dark" -> true; "light" -> false; else -> systemDark }
    }

    // Only the resolved useDark is passed, so the helper never sees the raw mode or appearance
    // label.
    val colorScheme = selectedColorScheme(context, useDark)
    // Default Material typography; no text style is overridden.
    val typography = Typography()

    // Shapes come from M3EShapes above. MotionScheme.standard() chooses the standard rather than
    // the expressive motion specs.
    MaterialTheme(
        colorScheme = colorScheme,
        typography = typography,
        shapes = M3EShapes,
        motionScheme = MotionScheme.standard(),
        content = content
    )
}
