/*
 * Builds a fixed-layout TV home dashboard on a 1672 by 941 design canvas that is scaled uniformly
 * to fit the view and centered in it. The constructor adds every child tile in order, recording
 * each one's design-space rectangle in boxes. onMeasure derives scale and origin from the real
 * size, and onLayout and onDraw reuse them, so both depend on a measure pass having run first.
 * onDraw paints the logo, clock, date, connection and licence status and the footer straight onto
 * the canvas, then schedules its own redraw.
 */
package com.dalletor.iptv

import android.content.Context
import android.content.res.Configuration
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Path
import android.graphics.RectF
import android.graphics.drawable.GradientDrawable
import android.os.Build
import android.text.format.DateFormat
import android.view.View
import android.view.ViewGroup
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlin.math.max
import kotlin.math.min
import kotlin.math.roundToInt

/**
 * Tiles look up their click handler in actions by key, and a missing key yields a no-op lambda.
 * Only the first three entries of recent are shown, and an empty list switches the lower row to
 * setup cards.
 */
class DashboardView(
    context: Context,
    private val connected: Boolean,
    private val activated: Boolean,
    private val recent: List<DashboardCard>,
    private val actions: Map<String, () -> Unit>,
    private val activationLabel: String? = null
) : ViewGroup(context) {
    /**
     * Shared by every drawing step, so each step resets or overwrites its state before use.
     */
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG)
    /**
     * Design-unit rectangles in insertion order. Measuring and layout both iterate this list
     * rather than the children.
     */
    private val boxes = mutableListOf<Pair<View, RectF>>()
    /**
     * Stays at 1 and origin 0 until onMeasure runs.
     */
    private var scale = 1f
    private var originX = 0f
    private var originY = 0f

    init {
        // A ViewGroup skips onDraw by default, so without this the logo, clock and status text
        // would never be painted.
        setWillNotDraw(false)
        setBackgroundColor(Color.rgb(1, 5, 20))
        // Navigation column of eight tiles, 75 units apart from y=161, so index 3 sits at y=386.
        // Only index 0 gets the blue gradient and the selected flag.
        listOf(
            Triple("home",R.string.home,"home"), Triple("live",R.string.live_tv,"live"), Triple("movies",R.string.movies,"movie"), Triple("series",R.string.series,"series"), Triple("epg",R.string.epg,"epg"), Triple("catchup",R.string.catch_up,"catchup"), Triple("favorites",R.string.favorites,"favorite"), Triple("settings",R.string.settings,"settings")
        ).forEachIndexed { i, (key,title,icon) ->
            place(TvTile(context,329f,74f,context.t(title),"",icon,if(i==0)intArrayOf(0xFF009DFF.toInt(),0xFF0063EB.toInt())else null,true,i==0,action=actions[key] ?: {}),24f,161f+i*75f,329f,74f)
        }
        // The three large category tiles use widths 382, 411 and 411 at x 388, 796 and 1234, each
        // with its own two-colour gradient.
        listOf(Triple("live",R.string.live_tv,R.string.live_subtitle),Triple("movies",R.string.movies,R.string.movies_subtitle),Triple("series",R.string.series,R.string.series_subtitle)).forEachIndexed{i,(key,title,subtitle)->
            val colors=when(i){0->intArrayOf(0xFF065CBE.toInt(),0xFF03275F.toInt());1->intArrayOf(0xFF6E00BD.toInt(),0xFF290450.toInt());else->intArrayOf(0xFFB51232.toInt(),0xFF430716.toInt())}
            place(TvTile(context,listOf(382f,411f,411f)[i],246f,context.t(title),context.t(subtitle),listOf("live","movie","series")[i],colors,large=true,action=actions[key] ?: {}),listOf(388f,796f,1234f)[i],145f,listOf(382f,411f,411f)[i],246f)
        }
        // The four shortcut tiles step 315 units, landing at x 388, 703, 1018 and 1333.
        listOf(Triple("epg",R.string.epg_title,R.string.guide_subtitle),Triple("catchup",R.string.catch_up,R.string.replay_subtitle),Triple("favorites",R.string.favorites,R.string.favorites_subtitle),Triple("account",R.string.account,R.string.account_subtitle)).forEachIndexed{i,(key,title,subtitle)->
            place(TvTile(context,291f,94f,context.t(title),context.t(subtitle),listOf("epg","catchup","favorite","account")[i],intArrayOf(0xFF18253F.toInt(),0xFF111B30.toInt()),action=actions[key] ?: {}),388f+i*315f,417f,291f,94f)
        }
        // The three cards step 427 units, giving x 388, 815 and 1242 at y=587.
        if(recent.isEmpty()) listOf(Triple("playlists",R.string.add_content_title,R.string.playlist_setup),Triple("buffer",R.string.configure_buffer,R.string.smartbuffer_settings),Triple("contact",R.string.request_title,R.string.request_provider)).forEachIndexed{i,(key,title,subtitle)->
            place(TvTile(context,403f,174f,context.t(title),context.t(subtitle),listOf("live","settings","account")[i],intArrayOf(0xFF102440.toInt(),0xFF061325.toInt()),card=true,action=actions[key] ?: {}),388f+i*427f,587f,403f,174f)}
        else recent.take(3).forEachIndexed{i,recentCard->place(TvTile(context,403f,174f,recentCard.title,recentCard.subtitle,"live",intArrayOf(0xFF14314F.toInt(),0xFF071326.toInt()),card=true,progress=recentCard.progress,action=recentCard.action),388f+i*427f,587f,403f,174f)}
        // An invisible focusable hotspot over the wifi icon drawn in onDraw. When focused it shows
        // a cyan outline, and a click runs the "network" action if one is present.
        place(View(context).apply{contentDescription=context.t(R.string.speed_test);isFocusable=true;isFocusableInTouchMode=true;setOnClickListener{actions["network"]?.invoke()};setOnFocusChangeListener{_,focused->background=if(focused)GradientDrawable().apply{setColor(0);cornerRadius=TvUi.dp(context,14).toFloat();setStroke(TvUi.dp(context,2),TvUi.CYAN)}else null}},1380f,25f,85f,85f)
        // Posted so focus is requested after the view is attached. Child 0 is the first navigation
        // tile.
        post { getChildAt(0)?.requestFocus() }
    }

    /**
     * Converts x, y, width and height into left, top, right and bottom design coordinates.
     */
    private fun place(view: View, x: Float, y: Float, w: Float, h: Float) {
        view.id = generateViewId()
        boxes += view to RectF(x, y, x + w, y + h)
        addView(view)
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        val w = MeasureSpec.getSize(widthMeasureSpec)
        val h = MeasureSpec.getSize(heightMeasureSpec)
        setMeasuredDimension(w, h)
        // Example for a 1000 by 1000 view: scale is min(0.598, 1.063), so 0.598, originX is 0 and
        // originY is (1000 - 562.8) / 2, about 218.6.
        scale = min(w / 1672f, h / 941f)
        originX = (w - 1672 * scale) / 2
        originY = (h - 941 * scale) / 2
        // EXACTLY specs force each child to its scaled design size, whatever it would prefer.
        boxes.forEach { (view, r) ->
            view.measure(
                MeasureSpec.makeMeasureSpec((r.width() * scale).roundToInt(), MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec((r.height() * scale).roundToInt(), MeasureSpec.EXACTLY)
            )
        }
    }

    override fun onLayout(changed: Boolean, left: Int, top: Int, right: Int, bottom: Int) {
        // Each edge is scaled from its design edge and rounded on its own, so neighbouring tiles
        // keep consistent gaps.
        boxes.forEach { (view, r) ->
            val l = originX + r.left * scale
            val t = originY + r.top * scale
            view.layout(l.roundToInt(), t.roundToInt(), (originX + r.right * scale).roundToInt(), (originY + r.bottom * scale).roundToInt())
        }
    }

    private fun text(canvas: Canvas, value: String, x: Float, y: Float, size: Float, color: Int = Color.WHITE, bold: Boolean = false) {
        // Clears the shader, stroke width and other state left over from earlier drawing before
        // setting up the text.
        paint.reset()
        paint.isAntiAlias = true
        paint.color = color
        paint.textSize = size
        paint.typeface = if (bold) UiTypeface.bold(context) else UiTypeface.regular(context)
        canvas.drawText(value, x, y, paint)
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        // The same transform as onLayout, so the drawing below lines up with the children. It is
        // undone by restore at the end.
        canvas.save()
        canvas.translate(originX, originY)
        canvas.scale(scale, scale)
        paint.reset()
        paint.isAntiAlias = true
        paint.isFilterBitmap = true
        // drawColor fills the whole clip regardless of the transform, so it also covers the
        // letterbox area and the background colour set in init.
        canvas.drawColor(Color.BLACK)
        // Logo: rounded play triangle with a dark inner triangle
        val path = Path()
        path.moveTo(42f, 43f)
        path.quadTo(42f, 26f, 57f, 34f)
        path.lineTo(104f, 60f)
        path.quadTo(118f, 68f, 103f, 78f)
        path.lineTo(57f, 103f)
        path.quadTo(42f, 110f, 42f, 92f)
        path.close()
        paint.shader = null
        paint.color = 0xFF00C7FF.toInt()
        canvas.drawPath(path, paint)
        paint.shader = null
        paint.color = 0xFF02071C.toInt()
        val inner = Path()
        inner.moveTo(61f, 53f)
        inner.lineTo(85f, 68f)
        inner.lineTo(61f, 82f)
        inner.close()
        canvas.drawPath(inner, paint)
        text(canvas, "Tele", 130f, 76f, 51f, bold=true)
        // Configures paint exactly as text() will, so the measured "Tele" width puts "wave"
        // directly after it.
        paint.textSize = 51f
        paint.typeface = UiTypeface.bold(context)
        text(canvas, "wave", 130f + paint.measureText("Tele"), 76f, 51f, 0xFF00C7EE.toInt(), bold=true); text(canvas, "I P T V   P L A Y E R", 134f, 106f, 23f)
        val locale = resources.configuration.localesCompat()
        val now = Date()
        text(canvas, SimpleDateFormat("HH:mm", locale).format(now), 1220f, 63f, 38f, bold=true)
        // The skeleton is reordered and punctuated to suit the locale.
        val shortDate = SimpleDateFormat(DateFormat.getBestDateTimePattern(locale, "EEE MMM d yyyy"), locale).format(now)
        // right-align the date at x=1305
        paint.textSize = 21f
        paint.typeface = UiTypeface.regular(context)
        // Measured with the same size and typeface that text() then applies, so the right edge
        // lands at 1305.
        val dateWidth = paint.measureText(shortDate)
        text(canvas, shortDate, 1305f - dateWidth, 91f, 21f)
        // Top-bar dividers
        paint.color = 0xFF36425E.toInt()
        paint.strokeWidth = 2f
        canvas.drawLine(1346f, 33f, 1346f, 92f, paint)   // date | wifi seam
        canvas.drawLine(1456f, 33f, 1456f, 92f, paint)   // wifi | account seam
        TvIcon.draw(canvas, "wifi", 1401f, 63f, 44f, if (connected) 0xFFEAFAFF.toInt() else 0xFF6B7890.toInt())
        TvIcon.draw(canvas, "account", 1507f, 63f, 40f, Color.WHITE)
        val activationText = activationLabel ?: context.t(if (activated) R.string.licence_active else R.string.licence_not_set)
        // The size shrinks for longer labels. With 10 characters, 104 / 10 * 1.8 gives 18.72; with
        // 7 it gives 26.7, capped at 24. Using max(…, 1) avoids dividing by zero on an empty
        // label.
        text(canvas, activationText, 1540f, 70f, min(24f, 104f / max(activationText.length,1) * 1.8f), if(activated) 0xFF2DFF71.toInt() else 0xFFA5B6CB.toInt(), bold=true)
        text(canvas, context.t(R.string.continue_watching), 388f, 565f, 29f, bold=true)
        text(canvas, "v${BuildConfig.VERSION_NAME}", 44f, 918f, 16f, 0xFFC0D0DF.toInt())
        val disclaimer = context.t(R.string.player_disclaimer)
        paint.textSize = 15f
        paint.typeface = UiTypeface.regular(context)
        val disclaimerWidth = paint.measureText(disclaimer)
        // Centered on the 1672-unit design width.
        text(canvas, disclaimer, (1672f - disclaimerWidth)/2, 929f, 15f, 0xFFC1CCDB.toInt())
        canvas.restore()
        // Each draw schedules the next one, so the clock keeps updating about every 30 seconds
        // while the view is shown.
        postInvalidateDelayed(30_000) // refresh the clock
    }
}

/**
 * Returns the first configured locale on API 24 and above, otherwise the deprecated single locale
 * field.
 */
internal fun Configuration.localesCompat(): Locale =
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) locales[0]
    else @Suppress("DEPRECATION") locale
