/*
 * Builds a fixed list of four ToolModel entries, each pairing a label string resource, an icon
 * drawable and a ToolType, in the order brush, text, eraser, filter. Binding takes the label and
 * icon from the model at that position. A click passes the model's ToolType to
 * presenter.selectTool, and the adapter itself holds no current tool.
 */
package com.yanzhenjie.album.app.views.adapters

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.yanzhenjie.album.R
import com.yanzhenjie.album.app.presenters.PhotoEditPresenter
import editor.tool.ToolModel

/**
 * The editor's tool row: one item per ToolType, a click selects the tool on the presenter.
 */
class ToolAdapter(private val presenter: PhotoEditPresenter) :
    RecyclerView.Adapter<ToolAdapter.ViewHolder>() {

    /**
     * Every constant has one entry in toolList, so each can be sent to selectTool.
     */
    enum class ToolType { BRUSH, TEXT, ERASER, FILTER }

    /**
     * List order is display order, and getItemCount reads its size, so adding an entry here adds a
     * row.
     */
    private val toolList = listOf(
        ToolModel(R.string.tool_brush, R.drawable.ic_tool_brush, ToolType.BRUSH),
        ToolModel(R.string.tool_text, R.drawable.ic_tool_text, ToolType.TEXT),
        ToolModel(R.string.tool_eraser, R.drawable.ic_tool_eraser, ToolType.ERASER),
        ToolModel(R.string.tool_filter, R.drawable.ic_tool_filter, ToolType.FILTER)
    )

    class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val toolIcon: ImageView = itemView.findViewById(R.id.img_tool)
        val toolName: TextView = itemView.findViewById(R.id.txt_tool)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.row_editing_tools, parent, false)
        return ViewHolder(view)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val tool = toolList[position]
        // A TextView given an Int takes it as a string resource id.
        holder.toolName.setText(tool.getToolName())
        holder.toolIcon.setImageResource(tool.getToolIcon())
        holder.itemView.setOnClickListener { presenter.selectTool(tool.getToolType()) }
    }

    override fun getItemCount(): Int = toolList.size
}
