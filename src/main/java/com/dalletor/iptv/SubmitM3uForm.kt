/*
 * Builds an M3U playlist source from the form and saves it, naming it by its position in the list
 * when the name field is blank.
 */
package com.dalletor.iptv

import android.widget.EditText

suspend fun submitM3uForm(activity: MainActivity,name: EditText,url: EditText,kind: String){
        val entered=name.text.toString().trim()
        val label=if(entered.isBlank())activity.t(R.string.default_playlist,activity.sources.size+1)else entered
        val location=url.text.toString().trim()
        // Any kind other than "live" sets vod; only "series" also sets series.
        val source=PlaylistSource(name=label,type="m3u",url=location,vod=kind!="live",series=kind=="series")
        activity.addSource(source)
        activity.playlistSaved()
    }
