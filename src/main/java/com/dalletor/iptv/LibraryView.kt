/*
 * Builds a full-screen browser for one library section: live channels appear as a programme-guide
 * list, and movies or series appear as an artwork grid, with a search box, toggle buttons, a
 * section menu and a category column. Controls change the filter fields (category, source, query,
 * favourites, continue-watching, A–Z). applyFilters then copies those fields and launches
 * runFilters on the main-thread scope `work`. EntriesAdapter draws whatever `filtered` holds, and
 * `filtered` may be a PagedCatalog whose rows arrive later. Live rows load programmes through
 * ensureGuide into a bounded cache, and each focus change writes the item's details into the hero
 * panel. snapshot and restorePosition save and restore filters, scroll and focus, and the scope is
 * cancelled on detach and recreated on reattach.
 */
package com.dalletor.iptv

import android.content.Context
import android.content.res.ColorStateList
import android.graphics.Color
import android.text.Editable
import android.text.InputType
import android.text.TextUtils
import android.text.TextWatcher
import android.view.Gravity
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputMethodManager
import android.widget.Button
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextClock
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.dalletor.iptv.MainActivity.Channel
import java.text.SimpleDateFormat
import java.util.Date
import java.util.LinkedHashMap
import java.util.LinkedHashSet
import java.util.Locale
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

// Library browsing surface. Live TV is an EPG; movies and series are artwork catalogues.
class LibraryView(
    context: Context,
    val section: String,
    val all: List<Channel>,
    private val sourceNames: Map<String, String>,
    private val favorites: () -> Set<String>,
    private val loadGuide: suspend (Channel, Boolean) -> List<GuideProgramme>,
    private val open: (Channel) -> Unit,
    private val programme: (Channel, GuideProgramme) -> Unit,
    private val navigate: (String) -> Unit,
    private val favorite: (Channel) -> Unit,
    private val heading: String? = null,
    val initialSelection: String = "",
    val progress: Map<String, WatchProgress> = emptyMap(),
    private val initialState: LiveBrowseState? = null,
) : FrameLayout(context) {
    /**
     * It is a var because onAttachedToWindow replaces it once onDetachedFromWindow has cancelled
     * it. SupervisorJob keeps one failed child from cancelling the others. Main.immediate runs a
     * launch from the main thread straight away, up to its first suspension.
     */
    private var work = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)
    private val live = section == "live"
    /**
     * Episode lists are series views with a heading over a plain list rather than a paged
     * catalogue. They get wider 16:9 tiles and fewer columns.
     */
    private val episodes = section == "series" && heading != null && all !is PagedCatalog
    /**
     * Columns come from the screen width in dp minus 230, divided by the tile pitch. For example,
     * 1920 px at density 2 gives 960 − 230 = 730 dp. That is 730 / 145 ≈ 5 grid columns, or 730 /
     * 240 ≈ 3 for episodes, each clamped to its range.
     */
    private val spans = if (episodes) {
        ((resources.displayMetrics.widthPixels / resources.displayMetrics.density - 230) / 240)
            .toInt().coerceIn(3, 5)
    } else ((resources.displayMetrics.widthPixels / resources.displayMetrics.density - 230) / 145)
        .toInt().coerceIn(3, 7)
    /**
     * Episode artwork is 16:9 at one column's width less 20 dp. With 730 dp and 3 columns: (243.3
     * − 20) × 9 / 16 ≈ 125 dp, never below 90. Posters use a fixed 185 dp.
     */
    private val artworkHeight = if (episodes) {
        val metrics = resources.displayMetrics
        val contentWidth = metrics.widthPixels / metrics.density - 230
        (((contentWidth / spans - 20) * 9 / 16).toInt()).coerceAtLeast(90)
    } else 185
    private val accent = if (live) TvUi.CYAN else if (section == "series") -39556 else -4945153
    private var category = initialState?.category ?: ""
    private var source = initialState?.source ?: ""
    private var onlyFavorites = initialState?.favorites ?: false
    private var onlyContinue = false
    private var query = initialState?.query ?: ""
    private var alphabetical = initialState?.alphabetical ?: false
    /**
     * With no saved state every item shows at once. With saved state the list starts empty, and
     * the init block then calls applyFilters with that state instead of showing unfiltered rows
     * first.
     */
    var filtered: List<Channel> = if (initialState == null) all else emptyList()
    private var filterJob: Job? = null
    /**
     * The default start is the current time rounded down to a multiple of 1,800,000 ms (30
     * minutes). For example, 10:47 becomes 10:30.
     */
    private var windowStart = initialState?.windowStart
        ?: (System.currentTimeMillis() / 1_800_000).times(1_800_000)
    /**
     * Two hours, which redrawTimes labels as four 30-minute columns.
     */
    private val windowDuration = 2L * 60L * 60L * 1000L
    /**
     * Guide data is keyed by key(). Insertion order makes the first key the oldest, which the
     * eviction loop in ensureGuide relies on.
     */
    private val guideData = LinkedHashMap<String, List<GuideProgramme>>()
    /**
     * This holds keys whose load has already been started, so rebinding or refocusing a row does
     * not start a second fetch.
     */
    private val requested = LinkedHashSet<String>()
    private val guideJobs = LinkedHashMap<String, Job>()
    private var focusJob: Job? = null
    val titleText = TvUi.text(context, "", 25f, true)
    val infoText = TvUi.text(context, "", 13f)
    val resultText = TvUi.text(context, "", 12f)
    val search: EditText
    /**
     * Change animations are off because guide loads and paged rows call notifyItemChanged often.
     * Fixed size holds because item changes never resize the RecyclerView.
     */
    val list = RecyclerView(context).apply {
        id = generateViewId(); clipToPadding = false; setPadding(scaleDp(6), scaleDp(6), scaleDp(6), scaleDp(8))
        itemAnimator = null; setHasFixedSize(true)
    }
    private val timing = LinearLayout(context).apply { orientation = LinearLayout.HORIZONTAL; gravity = Gravity.CENTER_VERTICAL }
    private val categories = RecyclerView(context).apply {
        layoutManager = LinearLayoutManager(context)
        itemAnimator = null
    }

    internal val entries: RecyclerView.Adapter<*> = EntriesAdapter()

    /**
     * One holder type serves both layouts. `row` exists only for live rows, while `name`, `sub`
     * and `watch` are only attached to grid cards.
     */
    private inner class Holder(val box: FrameLayout) : RecyclerView.ViewHolder(box) {
        var row: GuideRow? = null
        val image = ImageView(context)
        val name = TvUi.text(context, "", 13f, true)
        val sub = TvUi.text(context, "", 11f)
        // With max 1,000, a watch fraction of 0.37 shows as 370.
        val watch = ProgressBar(context, null, android.R.attr.progressBarStyleHorizontal).apply {
            max = 1_000
            progressTintList = ColorStateList.valueOf(TvUi.CYAN)
            progressBackgroundTintList = ColorStateList.valueOf(0xFF33445B.toInt())
        }
    }

    private inner class EntriesAdapter : RecyclerView.Adapter<Holder>() {
        /**
         * For a PagedCatalog, peek can return null at a position. onBindViewHolder treats that
         * position as a placeholder.
         */
        override fun getItemCount() = filtered.size
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): Holder {
            val box = FrameLayout(context).apply {
                background = TvUi.selector(); isFocusable = true; isFocusableInTouchMode = true; isClickable = true
            }
            val holder = Holder(box)
            // A live row is a full-width GuideRow with a 32 dp logo overlaid 42 dp from the left,
            // 63 dp high.
            if (live) {
                holder.row = GuideRow(context)
                box.addView(holder.row, FrameLayout.LayoutParams(-1, -1))
                holder.image.scaleType = ImageView.ScaleType.FIT_CENTER
                box.addView(holder.image, FrameLayout.LayoutParams(scaleDp(32), scaleDp(32), Gravity.CENTER_VERTICAL).apply { leftMargin = scaleDp(42) })
                holder.box.layoutParams = RecyclerView.LayoutParams(-1, scaleDp(63)).apply { setMargins(scaleDp(2), scaleDp(2), scaleDp(2), scaleDp(2)) }
            } else {
                val content = LinearLayout(context).apply { orientation = LinearLayout.VERTICAL; setPadding(scaleDp(5), scaleDp(5), scaleDp(5), scaleDp(6)) }
                val art = FrameLayout(context).apply {
                    background = TvUi.glass()
                    addView(TvUi.text(context, translate(R.string.no_artwork), 12f).apply { gravity = Gravity.CENTER; setTextColor(TvUi.MUTED) }, FrameLayout.LayoutParams(-1, -1))
                    holder.image.scaleType = ImageView.ScaleType.CENTER_CROP
                    holder.image.clipToOutline = true
                    addView(holder.image, FrameLayout.LayoutParams(-1, -1))
                    addView(holder.watch, FrameLayout.LayoutParams(-1, scaleDp(4), Gravity.BOTTOM))
                }
                content.addView(art, LinearLayout.LayoutParams(-1, scaleDp(artworkHeight)))
                holder.name.apply { maxLines = 1; ellipsize = android.text.TextUtils.TruncateAt.END; setPadding(scaleDp(4), scaleDp(7), scaleDp(4), 0) }
                content.addView(holder.name, LinearLayout.LayoutParams(-1, scaleDp(27)))
                holder.sub.apply { maxLines = 1; ellipsize = android.text.TextUtils.TruncateAt.END; setTextColor(TvUi.MUTED); setPadding(scaleDp(4), 0, scaleDp(4), 0) }
                content.addView(holder.sub, LinearLayout.LayoutParams(-1, scaleDp(20)))
                box.addView(content, FrameLayout.LayoutParams(-1, -1))
                // The card height is the artwork plus room for the 27 dp name, the 20 dp subtitle
                // and the padding.
                holder.box.layoutParams = RecyclerView.LayoutParams(-1, scaleDp(artworkHeight + 65)).apply { setMargins(scaleDp(5), scaleDp(5), scaleDp(5), scaleDp(5)) }
            }
            return holder
        }

        override fun onBindViewHolder(holder: Holder, position: Int) {
            // For a paged list, rows come from peek, which may not have loaded yet. A plain list
            // is indexed directly.
            val paged = filtered as? PagedCatalog
            val channel = if (paged != null) paged.peek(position) else filtered[position]
            // A placeholder clears every listener and makes the box unfocusable, so a recycled
            // holder cannot act on its previous channel. It then asks the catalogue for the page.
            // The completion notifies only if `filtered` is still that same catalogue object, so a
            // page that lands after a filter change is ignored.
            if (channel == null) {
                holder.watch.visibility = View.GONE
                ArtworkLoader.clear(holder.image)
                holder.box.contentDescription = translate(R.string.phone_loading)
                holder.box.isFocusable = false
                holder.box.setOnClickListener(null)
                holder.box.setOnLongClickListener(null)
                holder.box.onFocusChangeListener = null
                holder.box.setOnKeyListener(null)
                if (live) {
                    holder.row!!.bind(Channel(translate(R.string.phone_loading), ""), position + 1, emptyList(), windowStart, windowDuration)
                } else {
                    holder.name.text = translate(R.string.phone_loading)
                    holder.sub.text = ""
                }
                paged?.request(position, work) { start, count -> if (filtered === paged) notifyItemRangeChanged(start, count) }
                return
            }
            holder.box.isFocusable = true
            holder.box.contentDescription = channel.name
            holder.watch.visibility = if (progress.containsKey(channel.identity())) View.VISIBLE else View.GONE
            holder.watch.progress = ((progress[channel.identity()]?.fraction ?: 0f) * 1_000).toInt()
            // Prefetch ahead: once a bound row sits at offset 60 or more within its page, the row
            // 20 positions further on is requested too. This usually pulls in the next page before
            // the user reaches it.
            if (paged != null && position % PagedCatalog.PAGE >= 60) {
                paged.request(position + 20, work) { start, count -> if (filtered === paged) notifyItemRangeChanged(start, count) }
            }
            // On a live row with a programme selected, a click hands that programme to `programme`
            // and returns early. Otherwise, and on every grid card, the channel is opened.
            holder.box.setOnClickListener { if (live) holder.row?.selected()?.let { programme(channel, it); return@setOnClickListener }; open(channel) }
            // Returning true consumes the long press, so the click listener does not also fire.
            holder.box.setOnLongClickListener { favorite(channel); resultText.text = translate(R.string.library_favorite_saved); true }
            holder.box.onFocusChangeListener = View.OnFocusChangeListener { _, focused ->
                holder.box.background = TvUi.glass(focused = focused); holder.row?.focused = focused; holder.row?.invalidate()
                // bindingAdapterPosition is used here because the row may have moved since
                // binding. If it is −1, ensureGuide ignores the call.
                if (focused) { focus(channel, holder.row?.selected()); if (live) ensureGuide(channel, holder.bindingAdapterPosition) }
            }
            if (live) {
                ArtworkLoader.load(holder.image, channel.poster, work)
                // Rows bind with whatever guide data is cached, possibly none. A finished load
                // calls notifyItemChanged, which rebinds the row with its programmes.
                holder.row!!.bind(channel, position + 1, guideData[key(channel)].orEmpty(), windowStart, windowDuration)
                // Left and right move the selection across programmes inside the row. When move
                // reports false the key is not consumed, so normal focus search takes over.
                holder.box.setOnKeyListener { _, code, event ->
                    if (event.action == KeyEvent.ACTION_DOWN && (code == KeyEvent.KEYCODE_DPAD_LEFT || code == KeyEvent.KEYCODE_DPAD_RIGHT) && holder.row!!.move(if (code == KeyEvent.KEYCODE_DPAD_LEFT) -1 else 1)) {
                        focus(channel, holder.row!!.selected()); true
                    } else false
                }
                // Guide loading also starts on bind, not only on focus, so rows scrolled into view
                // fill in without being focused.
                ensureGuide(channel, position)
            } else {
                // Up from any card in the first grid row (positions 0 until spans) jumps to the
                // search box.
                holder.box.setOnKeyListener { _, code, event ->
                    if (event.action == KeyEvent.ACTION_DOWN && code == KeyEvent.KEYCODE_DPAD_UP && holder.bindingAdapterPosition in 0 until spans) {
                        search.requestFocus()
                        true
                    } else false
                }
                holder.name.text = channel.name
                // The subtitle joins the year and a "★ rating" with " · ", dropping a rating of
                // "0" or "null". For example, year "2019" with rating "0" gives "2019". When both
                // parts are blank, the source's name is shown instead.
                holder.sub.text = listOf(channel.year, channel.rating.takeIf { it.isNotBlank() && it != "0" && it != "null" }?.let { "★ $it" } ?: "")
                    .filter { it.isNotBlank() && it != "null" }.joinToString(" · ").ifBlank { sourceNames[channel.sourceId] }
                // Episode stills pass 600 and 338 (16:9) to the loader, and posters pass 400 and
                // 600.
                ArtworkLoader.load(holder.image, channel.poster, work, if (episodes) 600 else 400, if (episodes) 338 else 600)
            }
        }

        /**
         * This clears the image and the focus listener so a recycled card neither shows stale
         * artwork nor updates the hero for an old channel.
         */
        override fun onViewRecycled(holder: Holder) { ArtworkLoader.clear(holder.image); holder.box.onFocusChangeListener = null }
    }

    init {
        search = EditText(context).apply {
            id = generateViewId(); hint = translate(R.string.search_content); setTextColor(Color.WHITE); setHintTextColor(TvUi.MUTED); textSize = 14f
            setSingleLine(); setPadding(scaleDp(12), 0, scaleDp(12), 0); background = TvFormUi.inputBackground(context)
            backgroundTintList = null; gravity = Gravity.START or Gravity.CENTER_VERTICAL; includeFontPadding = true; typeface = UiTypeface.regular(context)
            // The restored query is placed in the field before the TextWatcher is attached further
            // down, so seeding it does not trigger a filter run.
            inputType = InputType.TYPE_CLASS_TEXT; imeOptions = EditorInfo.IME_ACTION_SEARCH; text = Editable.Factory.getInstance().newEditable(query)
        }
        setBackgroundColor(Color.BLACK)
        val root = LinearLayout(context).apply { orientation = LinearLayout.VERTICAL; setPadding(scaleDp(22), scaleDp(12), scaleDp(22), scaleDp(8)) }
        addView(root, LayoutParams(-1, -1))
        val topBar = LinearLayout(context).apply { gravity = Gravity.CENTER_VERTICAL; setPadding(0, 0, 0, scaleDp(12)) }
        topBar.addView(ImageView(context).apply { setImageResource(R.mipmap.ic_launcher); contentDescription = "Brightwave" }, LinearLayout.LayoutParams(scaleDp(40), scaleDp(40)))
        topBar.addView(TvUi.text(context, "Brightwave", 19f, true).apply { setPadding(scaleDp(8), 0, scaleDp(22), 0) }, LinearLayout.LayoutParams(-2, scaleDp(40)))
        topBar.addView(search, LinearLayout.LayoutParams(0, scaleDp(40), 1f))
        topBar.headButton(context, this, translate(R.string.library_sources)) { chooseSource() }
        // Each toggle flips its flag and refilters right away; the button state itself is not
        // tracked here.
        topBar.headButton(context, this, "★") { onlyFavorites = !onlyFavorites; applyFilters() }
        topBar.headButton(context, this, "A–Z") { alphabetical = !alphabetical; applyFilters() }
        topBar.addView(TextClock(context).apply { format24Hour = "HH:mm"; format12Hour = "h:mm a"; textSize = 18f; setTextColor(Color.WHITE); setPadding(scaleDp(16), 0, 0, 0) }, LinearLayout.LayoutParams(-2, -2))
        root.addView(topBar, LinearLayout.LayoutParams(-1, scaleDp(54)))

        val body = LinearLayout(context).apply { orientation = LinearLayout.HORIZONTAL }
        root.addView(body, LinearLayout.LayoutParams(-1, 0, 1f))
        val menu = LinearLayout(context).apply { orientation = LinearLayout.VERTICAL; setPadding(0, 0, scaleDp(14), 0) }
        body.addView(menu, LinearLayout.LayoutParams(scaleDp(176), -1))
        listOf("home" to R.string.home, "live" to R.string.live_tv, "movies" to R.string.movies, "series" to R.string.series)
            .forEach { (name, label) ->
                menu.addView(TvUi.button(context, translate(label)) { navigate(name) }.apply {
                    // The entry for the current section is shown selected; every entry hands its
                    // name to `navigate`.
                    isSelected = name == section; gravity = Gravity.CENTER_VERTICAL; setPadding(scaleDp(14), 0, 0, 0)
                }, LinearLayout.LayoutParams(-1, scaleDp(42)).apply { bottomMargin = scaleDp(5) })
            }
        if (!live) {
            // The button is built with an empty action and given its real listener afterwards,
            // because that listener sets isSelected on the button itself. Live TV has no such
            // toggle.
            menu.addView(TvUi.button(context, translate(R.string.continue_watching)) {}.apply {
                textSize = 12f; gravity = Gravity.CENTER_VERTICAL; setPadding(scaleDp(12), 0, 0, 0); setOnClickListener {
                    onlyContinue = !onlyContinue; isSelected = onlyContinue; applyFilters()
                }
            }, LinearLayout.LayoutParams(-1, scaleDp(42)).apply { bottomMargin = scaleDp(5) })
        }
        menu.addView(TvUi.text(context, translate(R.string.library_categories), 11f, true).apply {
            setTextColor(TvUi.MUTED); setPadding(scaleDp(4), scaleDp(12), 0, scaleDp(8))
        })
        menu.addView(categories, LinearLayout.LayoutParams(-1, 0, 1f))

        val top = LinearLayout(context).apply { orientation = LinearLayout.VERTICAL }
        body.addView(top, LinearLayout.LayoutParams(0, -1, 1f))
        val hero = LinearLayout(context).apply { orientation = LinearLayout.VERTICAL; setPadding(scaleDp(18), scaleDp(12), scaleDp(18), scaleDp(12)); background = TvUi.glass() }
        hero.addView(titleText, LinearLayout.LayoutParams(-1, -2))
        hero.addView(infoText.apply { setTextColor(TvUi.MUTED); maxLines = 3; ellipsize = android.text.TextUtils.TruncateAt.END; setPadding(0, scaleDp(6), 0, 0) }, LinearLayout.LayoutParams(-1, 0, 1f))
        top.addView(hero, LinearLayout.LayoutParams(-1, scaleDp(if (live) 125 else 112)))

        val controls = LinearLayout(context).apply { gravity = Gravity.CENTER_VERTICAL; setPadding(scaleDp(6), scaleDp(7), scaleDp(6), scaleDp(3)) }
        controls.addView(resultText.apply { setTextColor(TvUi.MUTED) }, LinearLayout.LayoutParams(0, -2, 1f))
        if (live) {
            // ‹ and › move the window two hours back or forward, and "now" snaps it back to the
            // current half hour. redrawTimes relabels the header, and notifyDataSetChanged rebinds
            // every row against the new window using cached programmes.
            listOf("‹" to -1, translate(R.string.guide_now) to 0, "›" to 1).forEach { (label, offset) ->
                controls.addView(TvUi.button(context, label) {
                    windowStart = if (offset == 0) System.currentTimeMillis() / 1_800_000 * 1_800_000 else windowStart + offset * windowDuration
                    redrawTimes(); entries.notifyDataSetChanged()
                }, LinearLayout.LayoutParams(scaleDp(if (offset == 0) 80 else 46), scaleDp(34)).apply { leftMargin = scaleDp(5) })
            }
            controls.addView(TvUi.button(context, "EPG") { navigate("epg") }, LinearLayout.LayoutParams(scaleDp(80), scaleDp(34)).apply { leftMargin = scaleDp(5) })
        }
        top.addView(controls, LinearLayout.LayoutParams(-1, scaleDp(46)))
        if (live) {
            top.addView(timing, LinearLayout.LayoutParams(-1, scaleDp(28)))
            // Live uses a list and the others a grid. snapshot and restorePosition cast to
            // LinearLayoutManager, which works for both because GridLayoutManager extends it.
            list.layoutManager = LinearLayoutManager(context)
            redrawTimes()
        } else list.layoutManager = GridLayoutManager(context, spans)
        list.adapter = entries
        top.addView(list, LinearLayout.LayoutParams(-1, 0, 1f))
        root.addView(TvUi.text(context, translate(R.string.library_remote_hint), 10f).apply {
            setTextColor(TvUi.MUTED); gravity = Gravity.CENTER; setPadding(0, scaleDp(4), 0, 0)
        }, LinearLayout.LayoutParams(-1, scaleDp(22)))

        // A paged catalogue supplies its own groups. Otherwise groups are the distinct non-blank
        // values, sorted only when there is no heading; with a heading, first-seen order is kept.
        // The leading "" entry stands for all categories.
        val groups = if (all is PagedCatalog) all.groups
        else all.map { it.group }.filter { it.isNotBlank() }.distinct().let { if (heading == null) it.sorted() else it }
        categories.adapter = GroupsAdapter(listOf("") + groups)
        search.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(value: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(value: CharSequence?, start: Int, before: Int, count: Int) {
                query = value.toString()
                applyFilters()
            }
            override fun afterTextChanged(value: Editable?) {}
        })
        // The keyboard's search action hides the soft keyboard and sends focus to the results.
        search.setOnEditorActionListener { _, _, _ -> (context.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager).hideSoftInputFromWindow(search.windowToken, 0); list.requestFocus(); true }
        search.setOnKeyListener { _, code, event ->
            if (event.action == KeyEvent.ACTION_DOWN && code == KeyEvent.KEYCODE_DPAD_DOWN) {
                // D-pad down focuses the first visible item. If nothing is laid out yet, it
                // focuses the list itself.
                val first = (list.layoutManager as? LinearLayoutManager)?.findFirstVisibleItemPosition()?.coerceAtLeast(0) ?: 0
                list.layoutManager?.findViewByPosition(first)?.requestFocus() ?: list.requestFocus()
                true
            } else false
        }
        titleText.text = heading ?: translate(if (section == "live") R.string.live_tv else if (section == "series") R.string.series else R.string.movies)
        infoText.text = translate(if (live) R.string.guide_intro else R.string.poster_intro)
        resultText.text = translate(R.string.search_result_count, all.size)
        // With saved state, filtering runs with that state so position can be restored. Otherwise,
        // after the first layout pass, focusInitialSelection runs in the scope.
        initialState?.let { applyFilters(it) } ?: post { work.launch { focusInitialSelection() } }
    }

    private fun scaleDp(value: Int) = TvUi.dp(context, value)

    private fun translate(id: Int, vararg args: Any): String = context.getString(id, *args)

    /**
     * This records the filters, the first visible row and its top offset, and the focused row,
     * along with the same scroll data for the category column. If focus is outside the list, the
     * first visible row stands in. A −1 position is coerced to 0.
     */
    fun snapshot(): LiveBrowseState {
        val manager = list.layoutManager as LinearLayoutManager
        val position = manager.findFirstVisibleItemPosition().coerceAtLeast(0)
        val menuManager = categories.layoutManager as LinearLayoutManager
        val categoryPosition = menuManager.findFirstVisibleItemPosition().coerceAtLeast(0)
        val focused = list.findFocus()?.let { list.findContainingViewHolder(it)?.bindingAdapterPosition } ?: position
        return LiveBrowseState(
            category = category,
            source = source,
            query = query,
            favorites = onlyFavorites,
            alphabetical = alphabetical,
            windowStart = windowStart,
            position = position,
            offset = manager.findViewByPosition(position)?.top ?: 0,
            focusPosition = focused.coerceAtLeast(0),
            categoryPosition = categoryPosition,
            categoryOffset = menuManager.findViewByPosition(categoryPosition)?.top ?: 0,
        )
    }

    /**
     * The position is clamped to the current list (0 when empty) before scrolling, and an empty
     * list sends focus to the search box. For example, position 40, focus 43 and 42 items gives a
     * focus target clamped to 41. Focus waits for the next global layout, when the rows exist. The
     * listener removes itself first so it runs once, and it falls back to the scrolled-to row.
     */
    internal fun restorePosition(state: LiveBrowseState) {
        val manager = list.layoutManager as LinearLayoutManager
        val position = state.position.coerceIn(0, (filtered.size - 1).coerceAtLeast(0))
        manager.scrollToPositionWithOffset(position, state.offset)
        val menuManager = categories.layoutManager as LinearLayoutManager
        menuManager.scrollToPositionWithOffset(
            state.categoryPosition.coerceIn(0, ((categories.adapter?.itemCount ?: 1) - 1).coerceAtLeast(0)),
            state.categoryOffset,
        )
        if (filtered.isEmpty()) {
            search.requestFocus()
            return
        }
        val focusTarget = state.focusPosition.coerceIn(position, filtered.lastIndex)
        list.viewTreeObserver.addOnGlobalLayoutListener(object : ViewTreeObserver.OnGlobalLayoutListener {
            override fun onGlobalLayout() {
                list.viewTreeObserver.removeOnGlobalLayoutListener(this)
                (manager.findViewByPosition(focusTarget) ?: manager.findViewByPosition(position))?.requestFocus()
            }
        })
    }

    /**
     * Source id, stream id and URL together keep the same stream from two sources apart in the
     * guide cache.
     */
    private fun key(channel: Channel) = "${channel.sourceId}:${channel.streamId}:${channel.url}"

    /**
     * The first choice, "", means all sources. The checked item is the index of the current
     * source, or none if it is no longer listed.
     */
    private fun chooseSource() {
        val ids = listOf("") + sourceNames.keys
        AlertDialog.Builder(context).setTitle(R.string.library_sources)
            .setSingleChoiceItems(ids.map { if (it.isEmpty()) translate(R.string.library_all_sources) else sourceNames[it].orEmpty() }.toTypedArray(), ids.indexOf(source)) { dialog, which ->
                source = ids[which]; dialog.dismiss(); applyFilters()
            }.setNegativeButton(R.string.cancel, null).show()
    }

    /**
     * Any earlier filter run is cancelled. Current settings and favourites are copied into locals,
     * so the run works from values fixed at this call even if toggles change before it finishes.
     */
    private fun applyFilters(restore: LiveBrowseState? = null) {
        filterJob?.cancel()
        val needle = query
        val selectedCategory = category
        val selectedSource = source
        val saved = favorites()
        val favoritesOnly = onlyFavorites
        val continueOnly = onlyContinue
        val sorted = alphabetical
        filterJob = work.launch {
            runFilters(favoritesOnly, continueOnly, saved, restore, selectedCategory, selectedSource, needle, sorted)
        }
    }

    /**
     * Each category is a button. A click stores the category, rebinds every button so only the
     * matching one is selected, and refilters.
     */
    private inner class GroupsAdapter(private val groups: List<String>) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
        override fun getItemCount() = groups.size
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder =
            object : RecyclerView.ViewHolder(TvUi.button(context, "") {}) {}
        override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
            val item = groups[position]
            (holder.itemView as Button).apply {
                text = if (item.isEmpty()) translate(R.string.library_all_categories) else item
                gravity = Gravity.CENTER_VERTICAL
                setPadding(scaleDp(12), 0, scaleDp(6), 0)
                maxLines = 1
                ellipsize = android.text.TextUtils.TruncateAt.END
                textSize = 12f
                isSelected = category == item
                layoutParams = RecyclerView.LayoutParams(-1, scaleDp(39)).apply {
                    bottomMargin = scaleDp(4)
                }
                setOnClickListener {
                    category = item
                    notifyDataSetChanged()
                    applyFilters()
                }
            }
        }
    }

    /**
     * Adds a wrap-width, 40 dp tall button with an 8 dp gap to the top bar.
     */
    private fun android.widget.LinearLayout.headButton(context: Context, view: LibraryView, label: String, action: () -> Unit) {
        addView(TvUi.button(context, label, action), LinearLayout.LayoutParams(-2, view.scaleDp(40)).apply { leftMargin = view.scaleDp(8) })
    }

    /**
     * The header is a 210 dp "channel" column followed by four equal columns at +0, +30, +60 and
     * +90 minutes. For example, a window starting 20:00 shows 20:00, 20:30, 21:00 and 21:30 in the
     * default locale's time zone.
     */
    private fun redrawTimes() {
        timing.removeAllViews()
        timing.addView(TvUi.text(context, translate(R.string.channel), 11f).apply { setTextColor(TvUi.MUTED); setPadding(scaleDp(12), 0, 0, 0) }, LinearLayout.LayoutParams(scaleDp(210), -1))
        val format = SimpleDateFormat("HH:mm", Locale.getDefault())
        repeat(4) { slot ->
            timing.addView(TvUi.text(context, format.format(Date(windowStart + slot * 1_800_000)), 11f).apply { setTextColor(TvUi.MUTED) }, LinearLayout.LayoutParams(0, -1, 1f))
        }
    }

    /**
     * The title is the programme's title when one is given, else the channel name. Live info shows
     * the time label, the channel name, then the description: a blank description shows the "no
     * description" text, and no programme at all shows "no guide data". Other sections show a fact
     * line (four-digit year, rating, group, source name) above the description or the intro text.
     */
    private fun focus(channel: Channel, program: GuideProgramme? = null) {
        titleText.text = program?.title ?: channel.name
        val facts = listOfNotNull(
            channel.year.takeIf { it.matches(Regex("[0-9]{4}")) },
            channel.rating.takeIf { it.isNotBlank() && it != "0" && it != "null" }?.let { "★ $it" },
            channel.group.takeIf { it.isNotBlank() },
            sourceNames[channel.sourceId]?.takeIf { it.isNotBlank() },
        ).joinToString("  ·  ")
        infoText.text = if (live) {
            "${program?.timeLabel()?.let { "$it  ·  " }.orEmpty()}${channel.name}\n${program?.description?.ifBlank { translate(R.string.guide_no_description) } ?: translate(R.string.guide_no_data)}"
        } else {
            facts + "\n" + channel.description.ifBlank { translate(R.string.poster_intro) }
        }
    }

    /**
     * Nothing happens if the key was already requested or the position is −1. The key is marked
     * before launching, so binds arriving during the 240 ms wait do not start duplicates. A detach
     * within that wait cancels the scope before loadGuide is called. The second argument is true
     * when the channel has archive days.
     */
    private fun ensureGuide(channel: Channel, position: Int) {
        val guideKey = key(channel)
        if (guideKey in requested || position < 0) return
        val expected = filtered
        requested += guideKey
        guideJobs[guideKey] = work.launch {
            delay(240)
            // Cancellation is rethrown so the job really stops. Any other failure caches an empty
            // list, which is not retried until that entry is evicted.
            val guide = try { loadGuide(channel, channel.archiveDays > 0) } catch (error: CancellationException) { throw error } catch (_: Exception) { emptyList() }
            guideData[guideKey] = guide
            // Keep the guide cache to at most 96 channels and about 1 MB of text, dropping the oldest first.
            while (guideData.size > 96 || guideData.values.sumOf { programmes -> programmes.sumOf { it.title.length + it.description.length + 64 } } > 1048576) {
                // Each programme costs its title and description lengths plus 64. An evicted key
                // is also dropped from `requested`, so the channel loads again the next time it is
                // bound.
                val oldest = guideData.keys.firstOrNull() ?: break
                guideData.remove(oldest)
                requested.remove(oldest)
                guideJobs.remove(oldest)
            }
            // The row is redrawn only if the list is still the same object and the position is
            // still in range. If that row has focus, the hero switches to the programme airing
            // now.
            if (filtered === expected && position < filtered.size) {
                entries.notifyItemChanged(position)
                if (list.findViewHolderForAdapterPosition(position)?.itemView?.hasFocus() == true) focus(channel, guide.firstOrNull { it.isNow() })
            }
        }
    }

    /**
     * Detaching cancels every job, unhooks the adapter so rows are recycled, and drops all guide
     * data.
     */
    override fun onDetachedFromWindow() { work.cancel(); list.adapter = null; guideData.clear(); requested.clear(); guideJobs.clear(); super.onDetachedFromWindow() }
    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        // Only a cancelled scope is replaced. Reattaching the adapter rebinds the rows, and
        // because `requested` was cleared, their guides are fetched again.
        if (!work.isActive) {
            work = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)
            requested.clear()
            list.adapter = entries
        }
    }
}
