// Stand-in for android-gif-drawable (pl.droidsonroids.gif). The real library decodes GIFs with a
// native library built for Android only, which no JVM host can load. This one decodes the frames
// with the JDK's javax.imageio GIF reader, composes them into Bitmaps and animates them on the
// main looper. Only the members the app calls are provided.
package pl.droidsonroids.gif

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.ColorFilter
import android.graphics.Paint
import android.graphics.PixelFormat
import android.graphics.drawable.Animatable
import android.graphics.drawable.Drawable
import android.os.Handler
import android.os.Looper
import org.w3c.dom.Node
import java.io.ByteArrayInputStream
import java.io.File
import java.io.IOException
import javax.imageio.ImageIO
import javax.imageio.metadata.IIOMetadataNode

class GifDrawable private constructor(gif: DecodedGif) : Drawable(), Animatable {

    constructor(path: String) : this(decode(File(path).readBytes()))
    constructor(file: File) : this(decode(file.readBytes()))
    constructor(bytes: ByteArray) : this(decode(bytes))

    private val width = gif.width
    private val height = gif.height
    private val frames = gif.frames.toMutableList()
    private val delays = gif.delays
    private val paint = Paint(Paint.FILTER_BITMAP_FLAG or Paint.DITHER_FLAG)
    /**
     * Frames advance only while the main looper runs, whereas android-gif-drawable schedules
     * frames on its own background executor.
     */
    private val handler = Handler(Looper.getMainLooper())
    private val advance = Runnable { nextFrame() }
    private var frameIndex = 0
    private var loopsDone = 0
    private var running = false
    private var recycled = false

    /** Total length of one loop in milliseconds. */
    val duration: Int = delays.sum()

    /** Times the animation plays; 0 means forever. */
    var loopCount: Int = gif.loopCount

    override fun getIntrinsicWidth(): Int = width

    override fun getIntrinsicHeight(): Int = height

    override fun start() {
        if (running || recycled || frames.size < 2) return
        if (loopCount != 0 && loopsDone >= loopCount) {
            loopsDone = 0
            frameIndex = 0
            invalidateSelf()
        }
        running = true
        handler.postDelayed(advance, frameDelay(frameIndex))
    }

    override fun stop() {
        running = false
        handler.removeCallbacks(advance)
    }

    override fun isRunning(): Boolean = running

    fun seekTo(position: Int) {
        if (frames.isEmpty()) return
        var elapsed = 0
        var index = 0
        while (index < delays.size - 1 && elapsed + delays[index] <= position) {
            elapsed += delays[index]
            index++
        }
        frameIndex = index
        invalidateSelf()
        if (running) {
            handler.removeCallbacks(advance)
            handler.postDelayed(advance, frameDelay(frameIndex))
        }
    }

    fun recycle() {
        stop()
        recycled = true
        frames.forEach { it.recycle() }
        frames.clear()
    }

    override fun draw(canvas: Canvas) {
        if (recycled || frames.isEmpty()) return
        canvas.drawBitmap(frames[frameIndex], null, bounds, paint)
    }

    override fun setAlpha(alpha: Int) {
        paint.alpha = alpha
        invalidateSelf()
    }

    override fun getAlpha(): Int = paint.alpha

    override fun setColorFilter(colorFilter: ColorFilter?) {
        paint.colorFilter = colorFilter
        invalidateSelf()
    }

    @Deprecated("Deprecated in Drawable")
    override fun getOpacity(): Int = PixelFormat.TRANSLUCENT

    private fun nextFrame() {
        if (!running) return
        if (frameIndex == frames.size - 1) {
            loopsDone++
            if (loopCount != 0 && loopsDone >= loopCount) {
                running = false
                return
            }
            frameIndex = 0
        } else {
            frameIndex++
        }
        invalidateSelf()
        handler.postDelayed(advance, frameDelay(frameIndex))
    }

    // A zero delay would spin the looper, so frames are shown for at least 10 ms.
    private fun frameDelay(index: Int): Long = delays[index].coerceAtLeast(10).toLong()

    private class DecodedGif(
        val width: Int,
        val height: Int,
        val frames: List<Bitmap>,
        val delays: List<Int>,
        val loopCount: Int,
    )

    private companion object {
        const val STREAM_FORMAT = "javax_imageio_gif_stream_1.0"
        const val IMAGE_FORMAT = "javax_imageio_gif_image_1.0"

        fun decode(bytes: ByteArray): DecodedGif = try {
            decodeFrames(bytes)
        } catch (e: IOException) {
            throw e
        } catch (e: RuntimeException) {
            throw IOException("Cannot decode GIF", e)
        }

        private fun decodeFrames(bytes: ByteArray): DecodedGif {
            val reader = ImageIO.getImageReadersByFormatName("gif").next()
            ImageIO.createImageInputStream(ByteArrayInputStream(bytes)).use { input ->
                reader.input = input
                val count = reader.getNumImages(true)
                if (count < 1) throw IOException("GIF has no frames")
                val screen = reader.streamMetadata?.getAsTree(STREAM_FORMAT)?.child("LogicalScreenDescriptor")
                var width = screen?.intAttr("logicalScreenWidth") ?: 0
                var height = screen?.intAttr("logicalScreenHeight") ?: 0
                val metadata = (0 until count).map { reader.getImageMetadata(it).getAsTree(IMAGE_FORMAT) }
                for (meta in metadata) {
                    val descriptor = meta.child("ImageDescriptor") ?: continue
                    width = maxOf(width, descriptor.intAttr("imageLeftPosition") + descriptor.intAttr("imageWidth"))
                    height = maxOf(height, descriptor.intAttr("imageTopPosition") + descriptor.intAttr("imageHeight"))
                }

                val canvas = IntArray(width * height)
                val frames = ArrayList<Bitmap>(count)
                val delays = ArrayList<Int>(count)
                var loopCount = 1
                for (i in 0 until count) {
                    val meta = metadata[i]
                    val image = reader.read(i)
                    val descriptor = meta.child("ImageDescriptor")
                    val left = descriptor?.intAttr("imageLeftPosition") ?: 0
                    val top = descriptor?.intAttr("imageTopPosition") ?: 0
                    val control = meta.child("GraphicControlExtension")
                    val disposal = control?.getAttribute("disposalMethod") ?: "none"
                    delays += (control?.intAttr("delayTime") ?: 0) * 10
                    netscapeLoops(meta)?.let { loopCount = it }

                    val previous = if (disposal == "restoreToPrevious") canvas.copyOf() else null
                    val w = image.width
                    val h = image.height
                    val pixels = image.getRGB(0, 0, w, h, null, 0, w)
                    for (y in 0 until h) {
                        val cy = top + y
                        if (cy !in 0 until height) continue
                        for (x in 0 until w) {
                            val cx = left + x
                            val pixel = pixels[y * w + x]
                            if (cx in 0 until width && pixel ushr 24 != 0) canvas[cy * width + cx] = pixel
                        }
                    }
                    // Every frame is kept as its own Bitmap, so 100 frames of 480x270 take about
                    // 52 MB (480 * 270 * 4 bytes each), whereas android-gif-drawable renders into
                    // a single buffer.
                    frames += Bitmap.createBitmap(canvas, width, height, Bitmap.Config.ARGB_8888)

                    when {
                        previous != null -> previous.copyInto(canvas)
                        disposal == "restoreToBackgroundColor" -> {
                            for (y in maxOf(top, 0) until minOf(top + h, height)) {
                                canvas.fill(0, y * width + maxOf(left, 0), y * width + minOf(left + w, width))
                            }
                        }
                    }
                }
                reader.dispose()
                return DecodedGif(width, height, frames, delays, loopCount)
            }
        }

        // The NETSCAPE2.0 application extension holds, as bytes 1..2 little endian, how many times the
        // animation repeats after its first play; 0 means forever. Returns the number of plays.
        private fun netscapeLoops(meta: Node): Int? {
            val extensions = meta.child("ApplicationExtensions") ?: return null
            for (node in extensions.children()) {
                val ext = node as IIOMetadataNode
                if (ext.getAttribute("applicationID") != "NETSCAPE" || ext.getAttribute("authenticationCode") != "2.0") continue
                val data = ext.userObject as? ByteArray ?: continue
                if (data.size >= 3 && data[0].toInt() == 1) {
                    val repeats = (data[1].toInt() and 0xff) or ((data[2].toInt() and 0xff) shl 8)
                    return if (repeats == 0) 0 else repeats + 1
                }
            }
            return null
        }

        private fun Node.children(): List<Node> = (0 until childNodes.length).map { childNodes.item(it) }

        private fun Node.child(name: String): IIOMetadataNode? =
            children().firstOrNull { it.nodeName == name } as IIOMetadataNode?

        private fun IIOMetadataNode.intAttr(name: String): Int = getAttribute(name).toIntOrNull() ?: 0
    }
}
