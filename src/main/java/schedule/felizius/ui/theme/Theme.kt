package schedule.felizius.ui.theme

import androidx.compose.material3.ColorScheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ProvideTextStyle
import androidx.compose.material3.Typography
import androidx.compose.material3.darkColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.Font
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight

import kotlin.math.abs
import kotlin.math.cos
import kotlin.math.sin

import schedule.felizius.R
import schedule.felizius.core.style.AppStyle
import schedule.felizius.core.style.GradientLayer
import schedule.felizius.core.style.Labels
import schedule.felizius.core.style.StyleBackground
import schedule.felizius.core.style.ThemeColors

// Bundled fonts. Body stays SpaceGrotesk; only headings follow the style.
val SpaceGrotesk = FontFamily(
    Font(R.font.space_grotesk_regular, FontWeight.Normal),
    Font(R.font.space_grotesk_medium, FontWeight.Medium),
    Font(R.font.space_grotesk_bold, FontWeight.Bold),
)

val PlexMono = FontFamily(
    Font(R.font.ibm_plex_mono_regular, FontWeight.Normal),
    Font(R.font.ibm_plex_mono_medium, FontWeight.Medium),
    Font(R.font.ibm_plex_mono_semibold, FontWeight.SemiBold),
)

fun ThemeColors.toCompose(): AppColors = AppColors(
    bg = Color(bg),
    panel = Color(panel),
    panel2 = Color(panel2),
    border = Color(border),
    text = Color(text),
    textDim = Color(textDim),
    textFaint = Color(textFaint),
    accent = Color(accent),
    accentDim = Color(accentDim),
    accentLine = Color(accentLine),
    generalEd = Color(generalEd),
)

val LocalAppColors = staticCompositionLocalOf { ThemeColors.DEFAULT.toCompose() }
val LocalLabels = staticCompositionLocalOf { Labels.PLAIN_FALLBACK }
/**
 * The default has the heading equal to the body font.
 */
val LocalFonts = staticCompositionLocalOf { AppFonts(SpaceGrotesk, PlexMono, SpaceGrotesk) }
/**
 * A null value means no style is active.
 */
val LocalStyle = staticCompositionLocalOf<AppStyle?> { null }

@Composable
fun ScheduleTheme(
    style: AppStyle?,
    plainLabels: Map<String, String>,
    content: @Composable () -> Unit,
) {
    // The scheme is recomputed only when the style instance changes. A null style uses the default
    // colors.
    val colors = remember(style) { (style?.colors ?: ThemeColors.DEFAULT).toCompose() }
    val labels = remember(style, plainLabels) { Labels.build(plainLabels, style) }
    val context = LocalContext.current
    // Reset to the body font whenever the style changes, until its heading font is loaded.
    var heading by remember(style?.code) { mutableStateOf<FontFamily?>(null) }
    LaunchedEffect(style?.code) {
        // A null style yields null, so headings fall back to the body font.
        heading = style?.let { HeadingFonts.load(context, it) }
    }
    // Until the load finishes, heading is SpaceGrotesk.
    val fonts = AppFonts(body = SpaceGrotesk, mono = PlexMono, heading = heading ?: SpaceGrotesk)

    val scheme: ColorScheme = darkColorScheme(
        primary = colors.accent,
        onPrimary = colors.bg,
        secondary = colors.accent,
        onSecondary = colors.bg,
        background = colors.bg,
        onBackground = colors.text,
        surface = colors.panel,
        onSurface = colors.text,
        surfaceVariant = colors.panel2,
        onSurfaceVariant = colors.textDim,
        outline = colors.border,
        outlineVariant = colors.border,
    )

    // Body/default text uses the body family; heading elements opt into fonts.heading.
    val typography = withFont(Typography(), SpaceGrotesk)

    CompositionLocalProvider(
        LocalAppColors provides colors,
        LocalLabels provides labels,
        LocalFonts provides fonts,
        LocalStyle provides style,
    ) {
        MaterialTheme(colorScheme = scheme, typography = typography) {
            // Plain Text inherits this color and family even where no Material role applies.
            ProvideTextStyle(TextStyle(color = colors.text, fontFamily = SpaceGrotesk), content)
        }
    }
}

/**
 * Every role keeps its default size and weight and only swaps the family.
 */
private fun withFont(t: Typography, f: FontFamily) = Typography(
    displayLarge = t.displayLarge.copy(fontFamily = f),
    displayMedium = t.displayMedium.copy(fontFamily = f),
    displaySmall = t.displaySmall.copy(fontFamily = f),
    headlineLarge = t.headlineLarge.copy(fontFamily = f),
    headlineMedium = t.headlineMedium.copy(fontFamily = f),
    headlineSmall = t.headlineSmall.copy(fontFamily = f),
    titleLarge = t.titleLarge.copy(fontFamily = f),
    titleMedium = t.titleMedium.copy(fontFamily = f),
    titleSmall = t.titleSmall.copy(fontFamily = f),
    bodyLarge = t.bodyLarge.copy(fontFamily = f),
    bodyMedium = t.bodyMedium.copy(fontFamily = f),
    bodySmall = t.bodySmall.copy(fontFamily = f),
    labelLarge = t.labelLarge.copy(fontFamily = f),
    labelMedium = t.labelMedium.copy(fontFamily = f),
    labelSmall = t.labelSmall.copy(fontFamily = f),
)

/**
 * Paints a style's composed screen background: the base `bg` color, then the
 * gradient layers at the style's opacity. With `background == null` only the
 * base color is drawn.
 */
fun Modifier.styleBackground(colors: AppColors, background: StyleBackground?): Modifier =
    this.drawBehind {
        drawRect(colors.bg)
        // Without a background only the base rect is painted.
        background ?: return@drawBehind
        // Layers are listed front to back: paint the last one first so that
        // the main layer (index 0) ends up on top.
        for (layer in background.layers.asReversed()) drawGradientLayer(layer, background.opacity)
    }

/**
 * Paints one gradient layer: an angled linear gradient, or a radial one drawn
 * as a covering ellipse around its center given relative to the size.
 */
private fun DrawScope.drawGradientLayer(layer: GradientLayer, alpha: Float) {
    val resolved = layer.resolvedStops()
    // A stop without a position is placed at 0.
    val stops = resolved.map { stop -> (stop.position ?: 0f) to Color(stop.color) }.toTypedArray()
    // A gradient needs at least two stops. An empty box would give a zero extent or a zero radius,
    // so nothing is drawn.
    if (stops.size < 2 || size.width <= 0f || size.height <= 0f) return
    when (layer) {
        is GradientLayer.Linear -> {
            // CSS angled gradient: `deg` is the direction TOWARD which it
            // goes — 0°=up, 90°=right. The gradient line spans the box
            // projection (so the last stop lands exactly on the farthest
            // corner).
            val rad = Math.toRadians(layer.angleDeg.toDouble())
            val dx = sin(rad).toFloat()
            // Screen Y grows downward, so cos is negated to make 0° point up.
            val dy = -cos(rad).toFloat()
            // The gradient line is half the box's projection onto the direction on each side of
            // the center. For a 200×100 box at 90° (dx=1, dy≈0) the extent is 100, so the gradient
            // runs from x=0 to x=200. At 45° it is (141.4+70.7)/2 ≈ 106.
            val extent = (abs(size.width * dx) + abs(size.height * dy)) / 2f
            drawRect(
                Brush.linearGradient(
                    colorStops = stops,
                    start = Offset(
                        center.x - dx * extent,
                        center.y - dy * extent,
                    ),
                    end = Offset(
                        center.x + dx * extent,
                        center.y + dy * extent,
                    ),
                ),
                alpha = alpha,
            )
        }
        is GradientLayer.Radial -> {
            val cx = layer.centerX * size.width
            val cy = layer.centerY * size.height
            // This is the distance from the center to the farthest box corner. For a centered
            // 200×100 box it is √(100²+50²) ≈ 111.8.
            val far = listOf(
                Offset(0f, 0f),
                Offset(size.width, 0f),
                Offset(0f, size.height),
                Offset(size.width, size.height),
            ).maxOf { (it - Offset(cx, cy)).getDistance() }
            // Without explicit radii the gradient reaches the farthest corner
            // from the center; a circle uses the X radius for both axes.
            val rx = layer.radiusX?.times(size.width) ?: far
            // A circle ignores radiusY entirely.
            val ry = if (layer.circle) rx else layer.radiusY?.times(size.height) ?: far
            // rx and ry must be positive so that scaleY and the divisions by it stay finite and
            // nonzero.
            if (rx <= 0f || ry <= 0f) return
            val brush = Brush.radialGradient(
                colorStops = stops,
                center = Offset(cx, cy),
                radius = rx,
            )
            // Saved so it can be restored after the transform.
            val previousSize = drawContext.size
            drawContext.canvas.save()
            try {
                // Elliptical footprint = the unit circle scaled on Y about
                // the center; the brush (centered, radius rx) lands on it,
                // filled to infinity outside. Un-scaling matches the input
                // rect exactly from the inside, so the fill still covers.
                val scaleY = ry / rx
                val scaleTransform = drawContext.transform
                // The scale is applied about (cx, cy), so the center stays fixed and only vertical
                // distances shrink or grow by ry/rx.
                scaleTransform.scale(1f, scaleY, Offset(cx, cy))
                drawRect(
                    brush = brush,
                    topLeft = Offset(0f, cy - cy / scaleY),
                    size = Size(size.width, size.height / scaleY),
                    alpha = alpha,
                )
            } finally {
                drawContext.canvas.restore()
                drawContext.size = previousSize
            }
        }
    }
}
