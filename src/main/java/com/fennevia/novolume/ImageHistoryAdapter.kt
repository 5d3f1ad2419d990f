package com.fennevia.novolume

import android.content.Context
import android.graphics.BitmapFactory
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.Drawable
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.cardview.widget.CardView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import java.io.File
import java.io.IOException
import pl.droidsonroids.gif.GifDrawable
import pl.droidsonroids.gif.GifImageView

class ImageHistoryAdapter(
    private val context: Context,
    private var filePaths: MutableList<String>,
    private val listener: OnHistoryItemSelectedListener,
    private val longPressListener: OnHistoryItemLongPressListener
) : RecyclerView.Adapter<ImageHistoryAdapter.HistoryViewHolder>() {

    private var selectedPosition = RecyclerView.NO_POSITION
    private val selectedBorder: Drawable?
    private val defaultBorder: Drawable?


    init {
        selectedBorder = ContextCompat.getDrawable(context, R.drawable.image_border_selected)
        defaultBorder = null
    }

    interface OnHistoryItemSelectedListener {
        fun onHistoryItemSelected(filePath: String)
    }

    interface OnHistoryItemLongPressListener {
        fun onHistoryItemLongPressed(filePath: String)
    }

    inner class HistoryViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val imageView: GifImageView = itemView.findViewById(R.id.historyImageView)
        val cardView: CardView = itemView.findViewById(R.id.historyCardView)

        init {
            itemView.setOnClickListener {
                val position = adapterPosition
                // adapterPosition can be NO_POSITION or stale after updateData swaps the list, so
                // it is bounds-checked before indexing filePaths.
                if (position != RecyclerView.NO_POSITION && position < filePaths.size) {
                    val previousSelected = selectedPosition
                    selectedPosition = position
                    // Both the old and new rows are rebound so the border moves. When nothing was
                    // selected before, previousSelected is NO_POSITION.
                    notifyItemChanged(previousSelected)
                    notifyItemChanged(selectedPosition)
                    listener.onHistoryItemSelected(filePaths[position])
                }
            }
            itemView.setOnLongClickListener {
                val position = adapterPosition
                if (position != RecyclerView.NO_POSITION && position < filePaths.size) {
                    longPressListener.onHistoryItemLongPressed(filePaths[position])
                    // Returning true consumes the long press, so no click follows. Returning false
                    // on an invalid position lets the event pass on.
                    true
                } else {
                    false
                }
            }
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): HistoryViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.item_image_history, parent, false)
        return HistoryViewHolder(view)
    }

    override fun onBindViewHolder(holder: HistoryViewHolder, position: Int) {
        // This guards a bind that arrives after the list has shrunk. The row is hidden rather than
        // indexed, and visibility is restored on the next valid bind because holders are reused.
        if (position >= filePaths.size) {
            Log.e("ImageHistoryAdapter", "Attempted to bind ViewHolder for out-of-bounds position: $position")
            holder.itemView.visibility = View.GONE
            return
        } else {
            holder.itemView.visibility = View.VISIBLE
        }

        val path = filePaths[position]
        val file = File(path)
        var drawable: Drawable? = null

        try {
            if (file.exists()) {
                // The choice between GIF and bitmap decoding is made on the file extension alone,
                // ignoring case.
                if (path.endsWith(".gif", ignoreCase = true)) {
                    drawable = GifDrawable(file)
                } else {
                    val bitmap = BitmapFactory.decodeFile(path)
                    if (bitmap != null) {
                        drawable = BitmapDrawable(context.resources, bitmap)
                    }
                }
            } else {
                Log.w("ImageHistoryAdapter", "File not found during bind: $path")
            }
        } catch (e: IOException) {
            Log.e("ImageHistoryAdapter", "Error loading file: $path", e)
        } catch (e: OutOfMemoryError) {
            Log.e("ImageHistoryAdapter", "OOM loading file: $path", e)
        }

        // --- Set image and start animation based on drawable type ---
        if (drawable != null) {
            holder.imageView.setImageDrawable(drawable)

            // --- Start animation for GIFs ---
            if (drawable is GifDrawable && holder.imageView.isAttachedToWindow) {
                drawable.loopCount = 0 // Start it looping forever
                drawable.start()
            }

        } else {
            holder.imageView.setImageResource(R.drawable.ic_add_a_photo)
        }

        // Each selected row gets its own mutated copy of the border drawable, so bound cards never
        // share drawable state. The unselected rows get defaultBorder, which is always null, so
        // they show no foreground.
        holder.cardView.foreground = if (position == selectedPosition) selectedBorder?.constantState?.newDrawable()?.mutate() else defaultBorder
    }

    override fun onViewAttachedToWindow(holder: HistoryViewHolder) {
        super.onViewAttachedToWindow(holder)
        // We only need to check if the drawable exists and is a GIF
        val drawable = holder.imageView.drawable
        if (drawable is GifDrawable) {
            if (!drawable.isRunning) {
                drawable.loopCount = 0 // Loop forever, also when bound before it was attached
                drawable.start()
            }
        }
    }

    override fun onViewDetachedFromWindow(holder: HistoryViewHolder) {
        super.onViewDetachedFromWindow(holder)
        val drawable = holder.imageView.drawable
        if (drawable is GifDrawable && drawable.isRunning) {
            drawable.stop()
        }
    }

    override fun getItemCount(): Int = filePaths.size

    fun updateData(newFilePaths: List<String>) {
        // The incoming list is copied so that removeItem can mutate it without touching the
        // caller's list. The selection is reset because old indices no longer apply.
        filePaths = newFilePaths.toMutableList()
        selectedPosition = RecyclerView.NO_POSITION
        notifyDataSetChanged()
    }

    fun setSelectedItem(filePath: String?) {
        // indexOf returns -1 for a path not in the list, which equals NO_POSITION, so an unknown
        // or null path clears the selection.
        val newSelectedIndex = filePath?.let { filePaths.indexOf(it) } ?: RecyclerView.NO_POSITION
        if (newSelectedIndex != selectedPosition) {
            val oldPosition = selectedPosition
            selectedPosition = newSelectedIndex
            if (oldPosition != RecyclerView.NO_POSITION && oldPosition < filePaths.size) {
                notifyItemChanged(oldPosition)
            }
            if (selectedPosition != RecyclerView.NO_POSITION && selectedPosition < filePaths.size) {
                notifyItemChanged(selectedPosition)
            }
        }
    }

    fun removeItem(filePath: String) {
        val position = filePaths.indexOf(filePath)
        if (position != RecyclerView.NO_POSITION) {
            filePaths.removeAt(position)
            notifyItemRemoved(position)
            val currentSelected = selectedPosition
            // Selection follows its item: it is cleared if that item was removed and shifted down
            // by one if it sat after it. For example, selection 4 becomes 3 when index 1 is
            // removed.
            if (currentSelected == position) {
                selectedPosition = RecyclerView.NO_POSITION
            } else if (currentSelected > position) {
                selectedPosition = currentSelected - 1
            }
            // notifyItemRemoved alone leaves later rows holding stale bound positions, so every
            // row from the removed index to the end is rebound. After removing index 2 from 5
            // items, rows 2..3 are refreshed.
            notifyItemRangeChanged(position, filePaths.size - position)
            Log.d("ImageHistoryAdapter", "Removed item at position $position: $filePath")
        } else {
            Log.w("ImageHistoryAdapter", "Attempted to remove non-existent item: $filePath")
        }
    }

    /**
     * This returns null instead of throwing for any index outside 0 until size.
     */
    fun getItemPath(position: Int): String? {
        return if (position >= 0 && position < filePaths.size) {
            filePaths[position]
        } else {
            null
        }
    }
}
