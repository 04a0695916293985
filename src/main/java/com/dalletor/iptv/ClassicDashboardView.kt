package com.dalletor.iptv

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.LinearGradient
import android.graphics.Paint
import android.graphics.Path
import android.graphics.RectF
import android.graphics.Shader
import android.graphics.drawable.GradientDrawable
import android.text.format.DateFormat
import android.view.View
import android.view.ViewGroup
import java.text.SimpleDateFormat
import java.util.Date
import kotlin.math.max
import kotlin.math.min
import kotlin.math.roundToInt

/**
 * The original design's home screen (VisualStyle.original), built of ClassicTile, ClassicIcon and
 * ClassicArtwork, with the same layout, actions and constructor as DashboardView. Behind the tiles
 * it paints a backdrop: the waterfront picture, or the artwork of the focused Live TV, Movies or
 * Series tile, tinted by the palette.
 * Every child sits in a fixed 1672x941 design space, scaled uniformly and centred.
 */
class ClassicDashboardView(
    context: Context,
    private val connected: Boolean,
    private val activated: Boolean,
    private val recent: List<DashboardCard>,
    private val actions: Map<String, () -> Unit>,
    private val activationLabel: String? = null
) : ViewGroup(context) {
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG)
    /** Every child with its rectangle in design units; measuring and layout both walk this list. */
    private val boxes = mutableListOf<Pair<View, RectF>>()
    /** The icon of each tile, so the backdrop can follow the focused one. */
    private val icons = mutableMapOf<View, String>()
    private var backdrop = ""
    private var scale = 1f
    private var originX = 0f
    private var originY = 0f

    init {
        setWillNotDraw(false)
        setBackgroundColor(Color.rgb(1, 5, 20))
        listOf(
            Triple("home", R.string.home, "home"), Triple("live", R.string.live_tv, "live"),
            Triple("movies", R.string.movies, "movie"), Triple("series", R.string.series, "series"),
            Triple("epg", R.string.epg, "epg"), Triple("catchup", R.string.catch_up, "catchup"),
            Triple("favorites", R.string.favorites, "favorite"), Triple("settings", R.string.settings, "settings")
        ).forEachIndexed { i, (key, title, icon) ->
            val colors = if (i == 0) intArrayOf(0xFF009DFF.toInt(), 0xFF0063EB.toInt()) else null
            place(ClassicTile(context, 329f, 74f, context.t(title), "", icon, colors, sidebar = true, selected = i == 0, action = actions[key] ?: {}), icon, 24f, 161f + i * 75f, 329f, 74f)
        }
        listOf(
            Triple("live", R.string.live_tv, R.string.live_subtitle),
            Triple("movies", R.string.movies, R.string.movies_subtitle),
            Triple("series", R.string.series, R.string.series_subtitle)
        ).forEachIndexed { i, (key, title, subtitle) ->
            val colors = when (i) {
                0 -> intArrayOf(0xFF065CBE.toInt(), 0xFF03275F.toInt())
                1 -> intArrayOf(0xFF6E00BD.toInt(), 0xFF290450.toInt())
                else -> intArrayOf(0xFFB51232.toInt(), 0xFF430716.toInt())
            }
            val width = listOf(382f, 411f, 411f)[i]
            val icon = listOf("live", "movie", "series")[i]
            place(ClassicTile(context, width, 246f, context.t(title), context.t(subtitle), icon, colors, large = true, action = actions[key] ?: {}), icon, listOf(388f, 796f, 1234f)[i], 145f, width, 246f)
        }
        listOf(
            Triple("epg", R.string.epg_title, R.string.guide_subtitle),
            Triple("catchup", R.string.catch_up, R.string.replay_subtitle),
            Triple("favorites", R.string.favorites, R.string.favorites_subtitle),
            Triple("account", R.string.account, R.string.account_subtitle)
        ).forEachIndexed { i, (key, title, subtitle) ->
            val icon = listOf("epg", "catchup", "favorite", "account")[i]
            place(ClassicTile(context, 291f, 94f, context.t(title), context.t(subtitle), icon, intArrayOf(0xFF18253F.toInt(), 0xFF111B30.toInt()), action = actions[key] ?: {}), icon, 388f + i * 315f, 417f, 291f, 94f)
        }
        // With nothing recent, three setup shortcuts fill the continue-watching row; otherwise at
        // most the first three recent cards are shown.
        if (recent.isEmpty()) listOf(
            Triple("playlists", R.string.add_content_title, R.string.playlist_setup),
            Triple("buffer", R.string.configure_buffer, R.string.smartbuffer_settings),
            Triple("contact", R.string.request_title, R.string.request_provider)
        ).forEachIndexed { i, (key, title, subtitle) ->
            val icon = listOf("live", "settings", "account")[i]
            place(ClassicTile(context, 403f, 174f, context.t(title), context.t(subtitle), icon, intArrayOf(0xFF102440.toInt(), 0xFF061325.toInt()), card = true, action = actions[key] ?: {}), icon, 388f + i * 427f, 587f, 403f, 174f)
        }
        else recent.take(3).forEachIndexed { i, card ->
            place(ClassicTile(context, 403f, 174f, card.title, card.subtitle, "live", intArrayOf(0xFF14314F.toInt(), 0xFF071326.toInt()), card = true, progress = card.progress, action = card.action), "live", 388f + i * 427f, 587f, 403f, 174f)
        }
        // Invisible focusable target over the top bar's network icon; it shows only an outline
        // while focused.
        place(View(context).apply {
            contentDescription = context.t(R.string.speed_test); isFocusable = true; isFocusableInTouchMode = true
            setOnClickListener { actions["network"]?.invoke() }
            setOnFocusChangeListener { _, focused ->
                background = if (focused) GradientDrawable().apply { setColor(0); cornerRadius = TvUi.dp(context, 14).toFloat(); setStroke(TvUi.dp(context, 2), TvUi.CYAN) } else null
            }
        }, "", 1380f, 25f, 85f, 85f)
        // Posted so focus is requested after the children are attached; child 0 is the first
        // navigation tile.
        post { getChildAt(0)?.requestFocus() }
    }

    private fun place(view: View, icon: String, x: Float, y: Float, w: Float, h: Float) {
        view.id = generateViewId()
        boxes += view to RectF(x, y, x + w, y + h)
        icons[view] = icon
        addView(view)
    }

    /**
     * Called by a ClassicTile whose focus changed. Only the three section tiles have their own
     * backdrop; focus anywhere else keeps the last one, and nothing is redrawn when it stays.
     */
    fun refreshArtwork() {
        val icon = findFocus()?.let(icons::get)?.takeIf { it == "live" || it == "movie" || it == "series" } ?: return
        if (icon == backdrop) return
        backdrop = icon
        invalidate()
    }

    /** Decoded once per resource by ClassicArtwork; a missing picture leaves the plain background. */
    private fun artwork(): Bitmap? = runCatching {
        ClassicArtwork.get(context, when (backdrop) {
            "movie" -> R.drawable.tile_movies
            "series" -> R.drawable.tile_series
            "live" -> R.drawable.tile_live
            else -> R.drawable.curacao_waterfront
        }, 2)
    }.getOrNull()

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        val w = MeasureSpec.getSize(widthMeasureSpec)
        val h = MeasureSpec.getSize(heightMeasureSpec)
        setMeasuredDimension(w, h)
        // The smaller ratio wins so neither axis overflows.
        scale = min(w / 1672f, h / 941f)
        originX = (w - 1672 * scale) / 2
        originY = (h - 941 * scale) / 2
        boxes.forEach { (view, r) ->
            view.measure(
                MeasureSpec.makeMeasureSpec((r.width() * scale).roundToInt(), MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec((r.height() * scale).roundToInt(), MeasureSpec.EXACTLY)
            )
        }
    }

    override fun onLayout(changed: Boolean, left: Int, top: Int, right: Int, bottom: Int) {
        boxes.forEach { (view, r) ->
            view.layout(
                (originX + r.left * scale).roundToInt(), (originY + r.top * scale).roundToInt(),
                (originX + r.right * scale).roundToInt(), (originY + r.bottom * scale).roundToInt()
            )
        }
    }

    private fun text(canvas: Canvas, value: String, x: Float, y: Float, size: Float, color: Int = Color.WHITE, bold: Boolean = false) {
        paint.reset()
        paint.isAntiAlias = true
        paint.color = color
        paint.textSize = size
        paint.typeface = if (bold) UiTypeface.bold(context) else UiTypeface.regular(context)
        canvas.drawText(value, x, y, paint)
    }

    private fun measure(value: String, size: Float, bold: Boolean = false): Float {
        paint.reset()
        paint.textSize = size
        paint.typeface = if (bold) UiTypeface.bold(context) else UiTypeface.regular(context)
        return paint.measureText(value)
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        // The backdrop covers the whole view, cropped to keep its aspect ratio, then darkened
        // from left to right so the sidebar and texts stay readable.
        artwork()?.let { bitmap ->
            val cover = max(width / bitmap.width.toFloat(), height / bitmap.height.toFloat())
            val w = bitmap.width * cover
            val h = bitmap.height * cover
            paint.reset()
            paint.isFilterBitmap = true
            paint.colorFilter = VisualStyle.palette.artFilter(backdrop.ifEmpty { "live" })
            canvas.drawBitmap(bitmap, null, RectF((width - w) / 2, (height - h) / 2, (width + w) / 2, (height + h) / 2), paint)
            paint.reset()
            paint.shader = LinearGradient(0f, 0f, width.toFloat(), 0f, 0xF0010514.toInt(), 0xB0010514.toInt(), Shader.TileMode.CLAMP)
            canvas.drawRect(0f, 0f, width.toFloat(), height.toFloat(), paint)
            paint.shader = null
        }
        canvas.save()
        canvas.translate(originX, originY)
        canvas.scale(scale, scale)
        // Logo: rounded play triangle in the palette's accent with a dark inner triangle.
        paint.reset()
        paint.isAntiAlias = true
        paint.color = TvUi.CYAN
        canvas.drawPath(Path().apply {
            moveTo(42f, 43f); quadTo(42f, 26f, 57f, 34f); lineTo(104f, 60f); quadTo(118f, 68f, 103f, 78f)
            lineTo(57f, 103f); quadTo(42f, 110f, 42f, 92f); close()
        }, paint)
        paint.color = 0xFF02071C.toInt()
        canvas.drawPath(Path().apply { moveTo(61f, 53f); lineTo(85f, 68f); lineTo(61f, 82f); close() }, paint)
        val locale = resources.configuration.localesCompat()
        val now = Date()
        text(canvas, SimpleDateFormat("HH:mm", locale).format(now), 1220f, 63f, 38f, bold = true)
        // The skeleton lets the platform choose the field order for the locale; the date is
        // right-aligned at x=1305.
        val shortDate = SimpleDateFormat(DateFormat.getBestDateTimePattern(locale, "EEE MMM d yyyy"), locale).format(now)
        text(canvas, shortDate, 1305f - measure(shortDate, 21f), 91f, 21f)
        paint.reset()
        paint.color = 0xFF36425E.toInt()
        paint.strokeWidth = 2f
        canvas.drawLine(1346f, 33f, 1346f, 92f, paint)
        canvas.drawLine(1456f, 33f, 1456f, 92f, paint)
        ClassicIcon.draw(canvas, "wifi", 1401f, 63f, 44f, if (connected) 0xFFEAFAFF.toInt() else 0xFF6B7890.toInt())
        ClassicIcon.draw(canvas, "account", 1507f, 63f, 40f, Color.WHITE)
        val activationText = activationLabel ?: context.t(if (activated) R.string.licence_active else R.string.licence_not_set)
        // The font shrinks with the label's length, capped at 24; max(..., 1) keeps an empty label
        // from dividing by zero.
        text(canvas, activationText, 1540f, 70f, min(24f, 104f / max(activationText.length, 1) * 1.8f), if (activated) 0xFF2DFF71.toInt() else 0xFFA5B6CB.toInt(), bold = true)
        text(canvas, context.t(R.string.continue_watching), 388f, 565f, 29f, bold = true)
        text(canvas, "v${BuildConfig.VERSION_NAME}", 44f, 918f, 16f, 0xFFC0D0DF.toInt())
        val disclaimer = context.t(R.string.player_disclaimer)
        text(canvas, disclaimer, (1672f - measure(disclaimer, 15f)) / 2, 929f, 15f, 0xFFC1CCDB.toInt())
        canvas.restore()
        // Each draw schedules the next, so the clock repaints about every 30 seconds.
        postInvalidateDelayed(30_000)
    }
}
