/*
 * Shows one item per PhotoFilter constant, in declaration order. A click writes that constant into
 * the presenter's currentFilter property, and the adapter keeps no selection state of its own.
 */
package com.yanzhenjie.album.app.views.adapters

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.yanzhenjie.album.R
import com.yanzhenjie.album.app.presenters.PhotoEditPresenter
import ja.burhanrashid52.photoeditor.PhotoFilter

/**
 * The filter row: one item per PhotoFilter, a click applies it through presenter.currentFilter.
 */
class FilterAdapter(private val presenter: PhotoEditPresenter) :
    RecyclerView.Adapter<FilterAdapter.ViewHolder>() {

    /**
     * Read once, because values() builds a new array on each call; this also keeps positions
     * fixed.
     */
    private val filters = PhotoFilter.values()

    class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val filterName: TextView = itemView.findViewById(R.id.txt_filter_name)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.row_filter_view, parent, false)
        return ViewHolder(view)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val filter = filters[position]
        // For example, a constant named SOME_NAME shows as "SOME NAME"; case is kept.
        holder.filterName.text = filter.name.replace('_', ' ')
        holder.itemView.setOnClickListener { presenter.currentFilter = filter }
    }

    override fun getItemCount(): Int = filters.size
}
