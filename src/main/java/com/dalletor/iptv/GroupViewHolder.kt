/*
 * Holder for a list row whose view is a Button.
 */
package com.dalletor.iptv

import android.widget.Button
import androidx.recyclerview.widget.RecyclerView

class GroupViewHolder(view: Button) : RecyclerView.ViewHolder(view)
