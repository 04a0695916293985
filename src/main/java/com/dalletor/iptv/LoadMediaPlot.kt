/*
 * Fills a TextView with a movie's plot, genre, duration, cast and director, fetched from the
 * provider on the IO dispatcher. If the fetch fails, the view shows the channel's own description
 * instead.
 */
package com.dalletor.iptv

import android.widget.TextView
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun loadMediaPlot(plotView: TextView,ch: MainActivity.Channel,src: PlaylistSource,activity: MainActivity){
        try{
            val details=withContext(Dispatchers.IO){
                ProviderClient().movieDetails(src.url,src.user,src.password,ch.streamId)
            }
            // A blank plot falls back to the channel description, and an empty cast or director is
            // dropped before labelling. Blank parts and the literal "null" are filtered out, and
            // the rest are joined with blank lines.
            val text=listOfNotNull(details.plot.ifBlank{ch.description},details.genre,details.duration,
                details.cast.takeIf{it.isNotBlank()}?.let{"${activity.t(R.string.details_cast)}: $it"},
                details.director.takeIf{it.isNotBlank()}?.let{"${activity.t(R.string.details_director)}: $it"},
            ).filter{ it.isNotBlank()&&it!="null" }.joinToString("\n\n")
            plotView.text=text.ifBlank{activity.t(R.string.guide_no_description)}
        }catch(e: CancellationException){
            // Cancellation is rethrown so the coroutine ends without writing the fallback text.
            throw e
        }catch(e: Exception){
            plotView.text=ch.description.ifBlank{activity.t(R.string.guide_no_description)}
        }
    }
