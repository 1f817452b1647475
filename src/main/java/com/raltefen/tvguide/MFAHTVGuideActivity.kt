/*
 * Shows a scrollable TV guide: a channel directory with category, market, search and favourites
 * filters over a three-hour timeline of program cells, plus dialogs for channel and program
 * details. onCreate reads optional intent filters, loads channels and programs, builds the views
 * once, then calls refresh. Every filter change mutates activity fields and calls refresh (filter
 * strips plus grid) or refreshGuide (grid only), which rebuilds the schedule views from those
 * fields. Bundled data can later be merged with a fetched schedule whose callback calls refresh
 * again. Demo mode swaps in generated sample data and removes every playback path.
 */
package com.raltefen.tvguide

import android.app.Activity
import android.app.AlertDialog
import android.content.Intent
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.Gravity
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.HorizontalScrollView
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import com.raltefen.MFAHTVAwsSchedule
import com.raltefen.MFAHTVChannelCatalog
import com.raltefen.VideoPortalActivity
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale
import kotlin.math.max
import kotlin.math.min
import kotlin.math.roundToInt

class MFAHTVGuideActivity : Activity() {
    /**
     * Internal channel row built from the bundled catalogue, the fetched schedule or demo data; id
     * joins it to Program.channelId and to the favourites set, and a non-null verifiedStreamUrl is
     * the only thing that enables the watch button.
     */
    private data class Channel(
        val id: String,
        val number: String,
        val name: String,
        val category: String,
        val verified: Boolean,
        val market: String = "",
        val callSign: String = "",
        val network: String = "",
        val national: Boolean = false,
        // Only the bundled catalogue supplies a non-null URL; demo and AWS channels leave it null.
        val verifiedStreamUrl: String? = null
    )
    /**
     * One schedule slot in epoch milliseconds; the grid treats start as inclusive and end as
     * exclusive when testing overlap with the visible window and with the current time.
     */
    data class Program(
        val channelId: String,
        val title: String,
        val start: Long,
        val end: Long,
        val description: String,
        val rating: String,
        val captions: Boolean
    )

    private val bg = Color.rgb(11, 14, 23)
    private val panel = Color.rgb(25, 30, 44)
    private val panel2 = Color.rgb(35, 41, 57)
    private val gold = Color.rgb(221, 181, 104)
    private val white = Color.WHITE
    private val muted = Color.rgb(171, 180, 198)
    /**
     * Formatters use Locale.US for fixed English labels and the device's default time zone, so
     * guide times appear in local time.
     */
    private val dateFormat = SimpleDateFormat("EEE, MMM d", Locale.US)
    private val timeFormat = SimpleDateFormat("h:mm a", Locale.US)
    private val hourFormat = SimpleDateFormat("h a", Locale.US)
    @Suppress("unused")
    private val isoFormat = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssXXX", Locale.US)

    private var channels = listOf<Channel>()
    private var programs = listOf<Program>()
    /**
     * "All" disables category filtering; the other values come from the fixed list in
     * renderFilters.
     */
    private var category = "All"
    private var query = ""
    private var demo = false
    private var favoritesOnly = false
    /**
     * Days ahead of today, kept in 0..6 by the day buttons; 0 also enables the live highlight and
     * progress bar.
     */
    private var dayOffset = 0
    /**
     * Hour shift of the visible window, moved in steps of 2 and clamped to -12..18; day changes
     * and Now reset it to 0.
     */
    private var timeOffsetHours = 0
    /**
     * Null means every market; otherwise matched case-insensitively against Channel.market.
     */
    private var market: String? = null
    /**
     * When set, the grid shows only this channel plus a button to clear it; any search, category
     * or market change clears it.
     */
    private var selectedChannelId: String? = null
    private lateinit var schedule: LinearLayout
    private lateinit var dateLabel: TextView
    private lateinit var status: TextView
    private lateinit var favoriteButton: Button
    private lateinit var demoButton: Button
    private lateinit var filterStrip: LinearLayout
    private lateinit var marketStrip: LinearLayout
    private lateinit var previewLabel: TextView
    private lateinit var searchBox: EditText

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        window.setStatusBarColor(bg); window.setNavigationBarColor(bg)
        // Intent extras preset the filters; blank market or channel id values become null so they
        // do not filter.
        query = intent.getStringExtra("MFAH_TV_GUIDE_QUERY").orEmpty().trim()
        market = intent.getStringExtra("MFAH_TV_GUIDE_MARKET")?.takeIf{it.isNotBlank()}
        selectedChannelId = intent.getStringExtra("MFAH_TV_GUIDE_CHANNEL_ID")?.takeIf{it.isNotBlank()}
        // Order matters: the market strip built by refresh lists markets from the loaded channels,
        // and refresh writes to views that only exist after buildScreen.
        loadGuide(); buildScreen(); refresh()
    }

    /**
     * Converts density-independent units to pixels, e.g. 16 on a density of 2.75 gives 44 px.
     */
    private fun dp(n: Int) = (resources.displayMetrics.density * n).roundToInt()
    private fun rounded(color: Int, radius: Int = 14, stroke: Int? = null) = GradientDrawable().apply {
        setColor(color); cornerRadius = dp(radius).toFloat(); stroke?.let { setStroke(dp(1), it) }
    }
    private fun label(text: String, size: Float = 14f, color: Int = white, bold: Boolean = false) = TextView(this).apply {
        setText(text); textSize = size; setTextColor(color); if (bold) setTypeface(null, Typeface.BOLD); gravity = Gravity.CENTER_VERTICAL
    }
    private fun space(h: Int) = View(this).apply { layoutParams = LinearLayout.LayoutParams(1, dp(h)) }
    private fun row() = LinearLayout(this).apply { orientation=LinearLayout.HORIZONTAL; gravity=Gravity.CENTER_VERTICAL }
    private fun col() = LinearLayout(this).apply { orientation=LinearLayout.VERTICAL }
    /**
     * Selected buttons render dark text on gold, others white on panel2; minimum sizes are zeroed
     * so small chips wrap their text.
     */
    private fun button(text:String, selected:Boolean=false, action:()->Unit) = Button(this).apply { this.text=text; textSize=11f; isAllCaps=false; minHeight=0; minimumHeight=0; minWidth=0; minimumWidth=0; setTextColor(if(selected)bg else white); background=rounded(if(selected)gold else panel2,11); setPadding(dp(12),dp(8),dp(12),dp(8)); setOnClickListener{action()} }
    private fun LinearLayout.addWithMargin(v: View, w: Int, h: Int, right: Int = 0, bottom: Int = 0) = addView(v, LinearLayout.LayoutParams(w,h).apply { rightMargin = dp(right); bottomMargin = dp(bottom) })

    /**
     * Builds the whole view tree once and stores the views that later renders write to; the
     * schedule container is cleared and refilled on every refreshGuide.
     */
    private fun buildScreen() {
        val root = ScrollView(this).apply { setBackgroundColor(bg); isFillViewport = true }
        val page = col().apply { setPadding(dp(16), dp(22), dp(16), dp(28)) }
        root.addView(page); setContentView(root)

        page.addView(Button(this).apply { text="← BACK TO MFAH TV"; textSize=14f; isAllCaps=false; setOnClickListener{finish()}; contentDescription="Back to MFAH TV" })
        page.addView(row().apply {
            addView(col().apply { addView(label("MFAH  /  TELEVISION",11f,gold,true)); addView(label("PREMIUM TV GUIDE",25f,white,true)) }, LinearLayout.LayoutParams(0,-2,1f))
            addView(label("●  GUIDE",11f,gold,true))
        })
        page.addView(space(10))
        page.addView(label("Channel directory • Local TV • Sports • Cinema • Music",12f,muted)); page.addView(space(18))

        // Every keystroke trims the text into query, drops any single-channel selection and
        // redraws the grid.
        searchBox = EditText(this).apply { hint="Search stations, markets, networks or programs"; setHintTextColor(muted); setTextColor(white); textSize=14f; isSingleLine=true; setPadding(dp(14),dp(12),dp(14),dp(12)); background=rounded(panel,12); addTextChangedListener(object: TextWatcher { override fun beforeTextChanged(s:CharSequence?, a:Int,b:Int,c:Int)=Unit; override fun onTextChanged(s:CharSequence?, start:Int, before:Int, count:Int){ query=s?.toString()?.trim().orEmpty(); selectedChannelId=null; refreshGuide() }; override fun afterTextChanged(s:Editable?)=Unit }) }
        // Calling setText here fires the watcher before the schedule view exists, which is why
        // refreshGuide checks that schedule is initialized.
        page.addView(searchBox, LinearLayout.LayoutParams(-1,dp(48))); if(query.isNotBlank()) { val keptChannelId=selectedChannelId; searchBox.setText(query); selectedChannelId=keptChannelId }; page.addView(space(12))

        page.addView(HorizontalScrollView(this).apply { isHorizontalScrollBarEnabled=false; addView(row().also{filterStrip=it}) })
        page.addView(space(18)); page.addView(label("LOCAL TV MARKETS",12f,gold,true)); page.addView(space(6))
        page.addView(HorizontalScrollView(this).apply { isHorizontalScrollBarEnabled=false; addView(row().also{marketStrip=it}) })
        page.addView(space(18))

        val previewFrame = col().apply { background=rounded(panel,18,panel2); setPadding(dp(16),dp(18),dp(16),dp(18)) }
        previewFrame.addView(row().apply { addView(label("SELECTED CHANNEL",12f,gold,true), LinearLayout.LayoutParams(0,-2,1f)); addView(label("GUIDE DETAILS",10f,muted,true)) })
        previewFrame.addView(space(14))
        val surface = col().apply { gravity=Gravity.CENTER; background=rounded(bg,12); setPadding(dp(10),dp(22),dp(10),dp(22)) }
        surface.addView(label("▣",35f,gold,true).apply{gravity=Gravity.CENTER})
        previewLabel = label("Select a channel to view its schedule",14f,white,true).apply{gravity=Gravity.CENTER}
        surface.addView(previewLabel); surface.addView(space(6))
        surface.addView(label("Playback only for separately authorized, tested streams",11f,muted).apply{gravity=Gravity.CENTER})
        previewFrame.addView(surface, LinearLayout.LayoutParams(-1,dp(160))); page.addView(previewFrame); page.addView(space(20))

        val guideHeader = row().apply {
            addView(label("LIVE PROGRAM GUIDE",17f,white,true), LinearLayout.LayoutParams(0,-2,1f))
            favoriteButton = button("☆ Favorites") { favoritesOnly = !favoritesOnly; refresh() }
            addView(favoriteButton)
        }
        page.addView(guideHeader); page.addView(space(8))
        status = label("",12f,muted); page.addView(status); page.addView(space(12))

        val controls = row()
        // Earlier days are clamped at today; changing the day returns the window to its default
        // hour.
        controls.addWithMargin(button("‹ Day",false){dayOffset = max(0,dayOffset-1); timeOffsetHours = 0; refreshGuide()},-2,-2,7)
        dateLabel = label("",13f,white,true).apply{gravity=Gravity.CENTER}
        controls.addView(dateLabel, LinearLayout.LayoutParams(0,dp(42),1f))
        controls.addWithMargin(button("Day ›",false){dayOffset = (dayOffset+1).coerceAtMost(6); timeOffsetHours = 0; refreshGuide()},-2,-2)
        page.addView(controls); page.addView(space(8))

        val timeControls = row().apply {
            addWithMargin(button("‹ Earlier",false){timeOffsetHours = (timeOffsetHours-2).coerceAtLeast(-12); refreshGuide()},0,-2,6)
            addWithMargin(button("Now",false){dayOffset = 0; timeOffsetHours = 0; refreshGuide()},0,-2,6)
            addWithMargin(button("Later ›",false){timeOffsetHours = (timeOffsetHours+2).coerceAtMost(18); refreshGuide()},0,-2)
        }
        // Replaces the earlier layout params so the three time buttons share the row equally
        // (weight 1 each) at a fixed 38dp height, with 6dp gaps after the first two.
        for (i in 0 until timeControls.childCount) timeControls.getChildAt(i).layoutParams = LinearLayout.LayoutParams(0,dp(38),1f).apply{rightMargin = if(i<2) dp(6) else 0}
        page.addView(timeControls)
        page.addView(space(12)); schedule=col(); page.addView(schedule); page.addView(space(14))

        // Toggling demo resets every filter and reloads data from the other source; clearing the
        // search box also fires the watcher.
        demoButton = button("Preview guide with clearly labeled demo data",false){ demo = !demo; market=null; selectedChannelId=null; category="All"; query=""; searchBox.setText(""); loadGuide(); refresh() }
        page.addView(demoButton, LinearLayout.LayoutParams(-1,dp(46))); page.addView(space(12))
        page.addView(label("DATA POLICY  •  No unverified channel is marked playable. Guide entries do not grant streaming rights.",11f,muted))
    }

    /**
     * Full redraw: button labels, both filter strips and the grid; use refreshGuide when only the
     * grid depends on the change.
     */
    private fun refresh() { favoriteButton.text=if(favoritesOnly)"★ Favorites" else "☆ Favorites"; demoButton.text=if(demo)"Exit demo preview • Show real data" else "Preview guide with clearly labeled demo data"; renderFilters(); renderMarketFilters(); refreshGuide() }
    /**
     * Choosing National also clears the market, since the National filter matches national
     * channels regardless of market.
     */
    private fun renderFilters() { filterStrip.removeAllViews(); listOf("All","Local","National","Sports","News","Movies","Music","Entertainment","Kids").forEach{cat->filterStrip.addWithMargin(button(cat,cat==category){category=cat; selectedChannelId=null; if(cat=="National") market=null; renderFilters(); renderMarketFilters(); refreshGuide()},-2,dp(40),7)} }
    /**
     * Market chips are derived from the current channel list: trimmed, blanks dropped, duplicates
     * removed and sorted case-insensitively, always led by "All markets".
     */
    private fun renderMarketFilters() { marketStrip.removeAllViews(); val values=listOf("All markets")+channels.map{it.market.trim()}.filter{it.isNotBlank()}.distinct().sortedWith(String.CASE_INSENSITIVE_ORDER); values.forEach{v-> marketStrip.addWithMargin(button(v,(v=="All markets"&&market==null)||v==market){market=if(v=="All markets")null else v; selectedChannelId=null; renderMarketFilters(); refreshGuide()},-2,dp(40),7)} }

    /**
     * Local midnight offset days from today, e.g. offset 2 gives 00:00:00.000 two days ahead.
     */
    private fun startOfDay(offset: Int): Long = Calendar.getInstance().apply { add(Calendar.DAY_OF_YEAR, offset); set(Calendar.HOUR_OF_DAY,0); set(Calendar.MINUTE,0); set(Calendar.SECOND,0); set(Calendar.MILLISECOND,0) }.timeInMillis
    private fun refreshGuide() {
        if (!this::schedule.isInitialized) return
        schedule.removeAllViews(); val dayStart=startOfDay(dayOffset); val now=System.currentTimeMillis()
        // Today anchors the window at the current time; other days anchor it at noon of that day.
        val base = if (dayOffset==0) now else dayStart+12*3600000L
        // Window starts on a whole hour, shifted by the Earlier/Later offset.
        val start = Calendar.getInstance().apply { timeInMillis=base; set(Calendar.MINUTE,0); set(Calendar.SECOND,0); set(Calendar.MILLISECOND,0) }.timeInMillis + timeOffsetHours*3600000L
        val end = start + 3*3600000L
        dateLabel.text=(if(dayOffset==0)"Today · " else "")+dateFormat.format(Date(dayStart))
        status.text=if(demo)"DEMO ONLY — sample schedules, no streams" else if (awsScheduleConnected)"AWS LIVE SCHEDULE CONNECTED — playback separately verified" else "BUNDLED CHANNEL DIRECTORY — schedules where supplied; playback separately verified"
        // Favourites are reread from the activity's preferences on each render, so changes saved
        // from the channel dialog show up on the next redraw.
        val fav=getPreferences(MODE_PRIVATE).getStringSet("favorites",emptySet())?:emptySet()
        val byChannel=programs.groupBy{it.channelId}
        // All conditions must hold. For Local, a channel passes unless it is national or has a
        // blank market and a category other than Local; a non-national Houston station passes,
        // while a blank-market Sports channel does not. The search text matches channel fields or
        // any title or description of that channel's programs, ignoring case.
        val matches=channels.filter{c->
            (selectedChannelId==null || c.id==selectedChannelId) &&
            (market==null || c.market.equals(market,true)) &&
            (category=="All" || (if(category=="Local") !(c.national||(c.market.isBlank() && !c.category.equals("Local",true))) else if(category=="National") c.national else c.category.equals(category,true))) &&
            (!favoritesOnly || c.id in fav) &&
            (query.isEmpty() || listOf(c.name,c.number,c.callSign,c.market,c.network,c.category).any{it.contains(query,true)} ||
                (byChannel[c.id].orEmpty().any{it.title.contains(query,true) || it.description.contains(query,true)}))
        }
        if (selectedChannelId!=null) { schedule.addView(button("Show all guide channels",false){selectedChannelId=null; refreshGuide()}); schedule.addView(space(8)) }
        // Empty state: the message distinguishes demo mode, no loaded directory, and filters that
        // exclude everything, then returns before the timeline is built.
        if (matches.isEmpty()) {
            schedule.addView(col().apply { setPadding(dp(18),dp(30),dp(18),dp(30)); gravity=Gravity.CENTER; background=rounded(panel,15); addView(label(if(demo)"No matching demo channels" else if(channels.isEmpty())"No channel directory loaded" else "No matching guide channels",17f,white,true).apply{gravity=Gravity.CENTER}); addView(space(10)); addView(label(if(demo)"Change your search or category." else "Check the search, selected market, and bundled mfah_tv_channels.json / mfah_tv_guide.json data.\nNo streams are invented.",12f,muted).apply{gravity=Gravity.CENTER; textAlignment=View.TEXT_ALIGNMENT_CENTER}) }, LinearLayout.LayoutParams(-1,dp(170))); return
        }
        val timeline = HorizontalScrollView(this).apply{isHorizontalScrollBarEnabled=false}
        val table = col()
        // The channel column is 120dp and each hour is 160dp, so the three-hour timeline is 480dp
        // wide and scrolls horizontally.
        val head=row(); head.addView(label("CHANNEL",11f,gold,true).apply{setPadding(dp(10),0,0,0)}, LinearLayout.LayoutParams(dp(120),dp(42)))
        for(i in 0..2) head.addView(label(hourFormat.format(Date(start+i*3600000L)),12f,gold,true).apply{setPadding(dp(12),0,0,0)}, LinearLayout.LayoutParams(dp(160),dp(42)))
        table.addView(head)
        // At most 100 rows are drawn; a note below the table reports the full match count.
        matches.take(100).forEachIndexed{index,c->
            val line=row().apply{background=rounded(if(index%2==0)panel else panel2,5)}
            // Tapping the channel cell opens the details dialog, where the favourite can be added
            // or removed.
            line.addView(col().apply{setPadding(dp(10),dp(8),dp(5),dp(8)); addView(label(if(c.number.isBlank()) "TV" else c.number,10f,gold,true)); addView(label(c.name,12f,white,true).apply{maxLines=2}); addView(label(if(demo)"DEMO" else if(c.verified)"GUIDE VERIFIED" else "GUIDE UNVERIFIED",9f,muted)); setOnClickListener{showChannel(c)}}, LinearLayout.LayoutParams(dp(120),dp(94)))
            // cursor marks where the row is drawn up to; it only moves forward, so overlapping
            // programs are clipped rather than stacked.
            var cursor=start
            byChannel[c.id].orEmpty().filter{it.start<end && it.end>start}.sortedBy{it.start}.forEach{p->
                if(p.start>cursor) addGap(line,cursor,min(p.start,end))
                // Each program is clipped to the window and the cursor: with the window
                // 12:00–15:00, an 11:30–13:00 show draws as 12:00–13:00 (160dp), and a following
                // 12:45–14:00 show draws from 13:00.
                val a=max(p.start,cursor); val b=min(p.end,end)
                // Width is 160dp per hour with a 28dp minimum, so a 10-minute slice (about 27dp)
                // still gets 28dp. The airing program today gets a lighter cell and a gold bar
                // scaled by the elapsed fraction, at least 8dp and at most the cell width minus
                // 20dp.
                if(b>a){ val widthDp=max(28,((b-a).toDouble()/3600000.0*160).roundToInt()); line.addView(col().apply { setPadding(dp(10),dp(10),dp(7),dp(8)); background=rounded(if(p.start<=now&&p.end>now&&dayOffset==0)Color.rgb(61,63,70)else Color.rgb(43,50,66),8); addView(label(p.title,12f,white,true).apply{maxLines=2}); addView(space(4)); addView(label(timeFormat.format(Date(p.start))+" – "+timeFormat.format(Date(p.end)),9f,muted).apply{maxLines=1}); if(p.start<=now&&p.end>now&&dayOffset==0){val progress=((now-p.start).toFloat()/(p.end-p.start)).coerceIn(0f,1f); addView(space(5)); addView(View(this@MFAHTVGuideActivity).apply{background=rounded(gold,2)}, LinearLayout.LayoutParams(max(dp(8),(widthDp*resources.displayMetrics.density*progress).roundToInt().coerceAtMost(dp(widthDp-20))),dp(3)))}; setOnClickListener{showProgram(c,p)} }, LinearLayout.LayoutParams(dp(widthDp),dp(86)).apply{rightMargin=dp(2)}); cursor=b }
            }
            // Fills from the last program to the window end, so every row spans the same 480dp.
            if(cursor<end) addGap(line,cursor,end)
            table.addView(line, LinearLayout.LayoutParams(-2,dp(94)).apply{bottomMargin=dp(4)})
        }
        timeline.addView(table); schedule.addView(timeline); if(matches.size>100) schedule.addView(label("Showing 100 of ${matches.size} matching channels. Narrow by market or search.",12f,muted))
        schedule.addView(space(8)); schedule.addView(label("Swipe horizontally for time slots • Tap a show for details • Tap a channel to favorite",11f,muted))
    }
    /**
     * Placeholder for a time range without programs; empty or reversed ranges add nothing, and any
     * positive range is at least 1dp wide.
     */
    private fun addGap(line: LinearLayout, a: Long, b: Long) { if(b<=a) return; val w=max(1,((b-a).toDouble()/3600000.0*160).roundToInt()); line.addView(col().apply{ setPadding(dp(8),dp(12),dp(5),0); addView(label("No schedule data",10f,muted)) }, LinearLayout.LayoutParams(dp(w),dp(86))) }
    /**
     * Shows the channel name in the preview panel and a dialog of its non-blank, de-duplicated
     * details. The favourites set is copied before editing so the preference's own set is not
     * changed in place; saving writes it back and redraws the grid. The watch button appears only
     * outside demo mode and only for channels with a stream URL.
     */
    private fun showChannel(ch:Channel) { previewLabel.text=ch.name; val prefs=getPreferences(MODE_PRIVATE); val fav=(prefs.getStringSet("favorites",emptySet())?:emptySet()).toMutableSet(); val saved=ch.id in fav; val details = listOf(ch.number,ch.callSign,ch.network,ch.market,ch.category).filter{it.isNotBlank()}.distinct().joinToString(" · "); val playback = when { demo -> "Demo channel — no stream"; ch.verifiedStreamUrl!=null -> "Stream marked authorized and Samsung-tested in bundled data"; else -> "Guide listing — no verified in-app stream" }; AlertDialog.Builder(this).setTitle(ch.name).setMessage("$details\n\n$playback").setPositiveButton(if(saved)"Remove favorite" else "Add favorite"){_,_-> if(saved)fav.remove(ch.id)else fav.add(ch.id); prefs.edit().putStringSet("favorites",fav).apply(); refreshGuide()}.setNegativeButton("Close",null).apply{ if(!demo && ch.verifiedStreamUrl!=null) setNeutralButton("WATCH CHANNEL"){_,_->launchVerifiedStream(ch)} }.show() }
    private fun launchVerifiedStream(ch: Channel) {
        // Both checks repeat the dialog conditions so no path can start playback for a channel
        // without a URL or in demo mode.
        val streamUrl = ch.verifiedStreamUrl ?: return
        if (demo) return
        startActivity(Intent(this, VideoPortalActivity::class.java).apply {
            putExtra("VIDEO_URL", streamUrl)
            putExtra("VIDEO_TITLE", ch.name)
            putExtra("VIDEO_ARTIST", ch.callSign)
            putExtra("TV_CHANNEL_ID", ch.id)
        })
    }
    /**
     * Program dialog: blank descriptions get a placeholder, the rating line appears only when
     * supplied, and playback follows the same URL and demo rules as the channel dialog.
     */
    private fun showProgram(ch:Channel,p:Program) { val body=buildString{append("${ch.name}  ·  ${timeFormat.format(Date(p.start))} – ${timeFormat.format(Date(p.end))}\n\n"); append(p.description.ifBlank{"No description supplied."}); if(p.rating.isNotBlank()) append("\n\nRating: ${p.rating}"); append("\nCaptions: ${if(p.captions)"Listed" else "Not specified"}"); append("\n\n${when{demo->"DEMO PROGRAM — NOT A LIVE STREAM"; ch.verifiedStreamUrl!=null->"Playback available only via the verified channel stream."; else->"Guide information only. No verified in-app stream."}}") }; AlertDialog.Builder(this).setTitle(p.title).setMessage(body).setPositiveButton("Close",null).apply{ if(!demo && ch.verifiedStreamUrl!=null) setNeutralButton("WATCH CHANNEL"){_,_->launchVerifiedStream(ch)} }.show() }
    /**
     * Real mode replaces both lists from the bundled catalogue, mapping field names onto the
     * internal types, and then requests the remote schedule to merge in.
     */
    private fun loadGuide() {
        if (demo) { loadDemo(); return }
        awsScheduleConnected = false
        channels = MFAHTVChannelCatalog.channels(this).map{Channel(it.id,it.virtualChannel,it.name,it.category,it.guideVerified,it.market,it.callSign,it.network,it.national,it.verifiedStreamUrl)}
        programs = MFAHTVChannelCatalog.programs(this).map{Program(it.channelId,it.title,it.startsAtUtcMillis,it.endsAtUtcMillis,it.description,it.rating,it.captions)}
        loadAwsSchedule()
    }

    /**
     * Set once a fetched schedule has been merged; it selects the status line shown when not in
     * demo mode.
     */
    private var awsScheduleConnected = false

    /**
     * Merges the AWS schedule into the bundled directory. Channels added from
     * AWS never carry a stream URL, so they cannot become playable.
     */
    private fun loadAwsSchedule() {
        // A null result leaves the bundled data in place with no status change.
        MFAHTVAwsSchedule.fetch { fetched ->
            if (fetched == null) return@fetch
            // The lists are swapped and views rebuilt on the UI thread; the result is dropped if
            // the activity is closing or the user switched to demo mode meanwhile.
            runOnUiThread {
                if (isFinishing || isDestroyed || demo) return@runOnUiThread
                // Bundled channels keep their position and their stream URL; putIfAbsent appends
                // only ids not already present.
                val channelsById = LinkedHashMap<String, Channel>()
                channels.forEach { channel -> channelsById[channel.id] = channel }
                fetched.channels.forEach { channel ->
                    channelsById.putIfAbsent(
                        channel.id,
                        Channel(
                            id = channel.id,
                            number = channel.virtualChannel,
                            name = channel.name,
                            category = channel.category,
                            verified = channel.guideVerified,
                            market = channel.market,
                            callSign = channel.callSign,
                            network = channel.network,
                            national = channel.national,
                            verifiedStreamUrl = null
                        )
                    )
                }
                channels = channelsById.values.toList()

                // Programs are keyed by channel, title, start and end; a fetched entry with the
                // same key replaces the bundled one, and other fetched entries are appended in
                // order.
                val programsByIdentity = LinkedHashMap<String, Program>()
                programs.forEach { program ->
                    programsByIdentity["${program.channelId}|${program.title}|${program.start}|${program.end}"] = program
                }
                fetched.programs.forEach { program ->
                    val converted = Program(
                        channelId = program.channelId,
                        title = program.title,
                        start = program.startsAtUtcMillis,
                        end = program.endsAtUtcMillis,
                        description = program.description,
                        rating = program.rating,
                        captions = program.captions
                    )
                    programsByIdentity["${converted.channelId}|${converted.title}|${converted.start}|${converted.end}"] = converted
                }
                programs = programsByIdentity.values.toList()
                awsScheduleConnected = true
                // Full refresh so the market strip picks up markets from newly added channels.
                refresh()
            }
        }
    }
    /**
     * Five sample channels with one-hour programs for every hour of seven days from today's
     * midnight, 840 entries in all; titles rotate through each channel's three names by hour, and
     * channel order must match the title lists because they are paired by index.
     */
    private fun loadDemo(){ channels=listOf(Channel("demo-local","D01","MFAH Demo Local","Local",false),Channel("demo-sports","D02","MFAH Demo Sports","Sports",false),Channel("demo-cinema","D03","MFAH Demo Cinema","Movies",false),Channel("demo-music","D04","MFAH Demo Music","Music",false),Channel("demo-news","D05","MFAH Demo News","News",false)); val progs=listOf(listOf("Local Update","Community Focus","Local Preview"),listOf("Sports Preview","Event Recap","Sports Tonight"),listOf("Movie Preview","Cinema Spotlight","Coming Soon"),listOf("Music Video Mix","Artist Spotlight","Concert Preview"),listOf("News Preview","Headlines","Evening Brief")); programs=buildList{val h=3600000L;val d=startOfDay(0); for(day in 0 until 7) channels.forEachIndexed{i,c-> repeat(24){hour->val s=d+day*24L*h+hour*h; add(Program(c.id,progs[i][hour%3],s,s+h,"Illustrative guide layout only. This is not actual programming.","",false))}}} }
}
