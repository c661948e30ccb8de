/*
 * Renderer stand-in: a driver that draws nothing. It hands out stand-ins for the shaders, buffers
 * and render targets that a program, Drawer and Filter ask for, and prints one line per draw call
 * so that a run can be read. Interfaces are answered by one java.lang.reflect.Proxy helper.
 */
package org.openrndr.internal.nullgl

import org.openrndr.color.ColorRGBa
import org.openrndr.draw.*
import org.openrndr.internal.Driver
import org.openrndr.internal.GLSL
import org.openrndr.math.*
import org.openrndr.shape.IntRectangle
import org.openrndr.utils.buffer.MPPBuffer
import java.io.File
import java.lang.reflect.Proxy
import java.nio.ByteBuffer
import java.nio.ByteOrder
import javax.imageio.ImageIO

private object NotAnswered

/**
 * A proxy of [type] whose calls go to [answer]; what it leaves unanswered returns a default.
 */
@Suppress("UNCHECKED_CAST")
internal fun <T> stub(type: Class<T>, answer: (name: String, args: Array<Any?>) -> Any? = { _, _ -> NotAnswered }): T =
    Proxy.newProxyInstance(type.classLoader, arrayOf(type)) { proxy, method, args ->
        val a = args ?: emptyArray()
        when (method.name) {
            "equals" -> proxy === a[0]
            "hashCode" -> System.identityHashCode(proxy)
            "toString" -> type.simpleName + "NullGL"
            else -> answer(method.name, a).let { if (it === NotAnswered) default(method.returnType) else it }
        }
    } as T

private fun default(type: Class<*>): Any? = when {
    type == java.lang.Boolean.TYPE -> false
    type == java.lang.Integer.TYPE -> 0
    type == java.lang.Long.TYPE -> 0L
    type == java.lang.Double.TYPE -> 0.0
    type == java.lang.Float.TYPE -> 0f
    type == String::class.java -> ""
    type == List::class.java -> emptyList<Any>()
    type == Set::class.java -> emptySet<Any>()
    type == Map::class.java -> emptyMap<Any, Any>()
    type == BufferMultisample::class.java -> BufferMultisample.Disabled
    type.isInterface -> stub(type)
    else -> null
}

class DriverNullGL {
    /** The window's render target: active when no other target is bound. */
    lateinit var window: RenderTarget
    private val bound = mutableListOf<RenderTarget>()
    private val filterShaders = mutableMapOf<Shader, () -> String>()

    val driver: Driver = stub(Driver::class.java) { name, a ->
        when (name) {
            "createShader" -> filterShader(a[5] as String)
            "createShadeStyleManager" -> ShadeStyleManagerNullGL(a[0] as String, stub(Shader::class.java))
            "createRenderTarget" -> renderTarget(a[0] as Int, a[1] as Int)
            "createColorBuffer" -> ColorBufferNullGL(a[0] as Int, a[1] as Int, a[3] as ColorFormat, a[4] as ColorType, a[7] as Session?)
            "createColorBufferFromFile" -> ImageIO.read(File(a[0] as String)).let {
                // The image file is read only for its size: its pixels are dropped and the format
                // and type are fixed at RGBa and UINT8 in this stub, whereas OPENRNDR's driver
                // loads the pixels into the texture.
                ColorBufferNullGL(it.width, it.height, ColorFormat.RGBa, ColorType.UINT8, a[2] as Session?)
            }
            "createDynamicVertexBuffer" -> VertexBufferNullGL(a[0] as VertexFormat, a[1] as Int, a[2] as Session?)
            "drawVertexBuffer" -> draw(a[0] as Shader, a[2], "vertices ${a[4]}")
            "drawInstances" -> draw(a[0] as Shader, a[3], "vertices ${a[5]} instances ${a[7]}")
            "getActiveRenderTarget" -> bound.lastOrNull() ?: window
            "getShaderLanguage" -> GLSL("330")
            else -> NotAnswered
        }
    }

    /**
     * A draw call only prints a line here, while OPENRNDR's GL driver issues it to the GPU.
     */
    private fun draw(shader: Shader, primitive: Any?, counts: String) =
        println("draw $primitive $counts${filterShaders[shader]?.invoke() ?: ""}")

    /** A filter's shader (filterShaderFromCode names it): it keeps the uniform values it is given. */
    private fun filterShader(name: String): Shader {
        val uniforms = mutableMapOf<String, Any?>()
        val shader = stub(Shader::class.java) { method, a ->
            if (method.startsWith("uniform") && a.size == 2 && a[0] is String) uniforms[a[0] as String] = a[1]
            NotAnswered
        }
        filterShaders[shader] = { " shader $name uniforms $uniforms".replace("\n", " ") }
        return shader
    }

    private fun renderTarget(width: Int, height: Int): RenderTarget {
        val colorBuffers = mutableListOf<ColorBuffer>()
        var depth: DepthBuffer? = null
        lateinit var target: RenderTarget
        target = stub(RenderTarget::class.java) { name, a ->
            when (name) {
                "getWidth", "getEffectiveWidth", "getPixelWidth" -> width
                "getHeight", "getEffectiveHeight", "getPixelHeight" -> height
                "getContentScale" -> 1.0
                "attach" -> when (val attachment = a[0]) {
                    is ColorBuffer -> colorBuffers.add(attachment)
                    is DepthBuffer -> depth = attachment
                    else -> Unit
                }
                "detachColorAttachments", "detachColorBuffers" -> colorBuffers.clear()
                "detachDepthBuffer" -> depth = null
                "getColorAttachments" -> colorBuffers.mapIndexed { i, c -> ColorBufferAttachment(i, null, c, 0) }
                "colorBuffer" -> colorBuffers[a[0] as Int]
                "getDepthBuffer" -> depth
                "getHasDepthBuffer" -> depth != null
                "getHasColorAttachments" -> colorBuffers.isNotEmpty()
                "bind" -> bound.add(target)
                "unbind" -> bound.removeLast()
                else -> NotAnswered
            }
        }
        return target
    }
}

class ShadeStyleManagerNullGL(name: String, private val shader: Shader) : ShadeStyleManager(name) {
    override fun shader(style: ShadeStyle?, vertexFormats: List<VertexFormat>, instanceFormats: List<VertexFormat>) = shader
}

class VertexBufferNullGL(override val vertexFormat: VertexFormat, override val vertexCount: Int, override val session: Session?) : VertexBuffer() {
    val buffer: ByteBuffer = ByteBuffer.allocate(vertexCount * vertexFormat.size).order(ByteOrder.nativeOrder())
    override val shadow: VertexBufferShadow = stub(VertexBufferShadow::class.java) { name, _ ->
        when (name) {
            "writer" -> BufferWriterNullGL(buffer, vertexFormat.size)
            "getVertexBuffer" -> this
            else -> NotAnswered
        }
    }

    override fun write(data: ByteBuffer, offsetInBytes: Int) {
        buffer.put(offsetInBytes, data, data.position(), data.remaining())
    }

    override fun read(data: ByteBuffer, offsetInBytes: Int) {
        data.put(data.position(), buffer, offsetInBytes, data.remaining())
    }

    /**
     * This overload copies nothing in this stub, while OPENRNDR's vertex buffer uploads the given
     * bytes.
     */
    override fun write(source: MPPBuffer, targetByteOffset: Int, sourceByteOffset: Int, byteLength: Int) {}
    override fun destroy() {}
}

/** Writes vertices into a real ByteBuffer; positionElements counts whole vertices. */
class BufferWriterNullGL(private val buffer: ByteBuffer, private val elementSize: Int) : BufferWriter() {
    override var position: Int
        get() = buffer.position()
        set(value) {
            buffer.position(value)
        }
    override var positionElements: Int
        get() = position / elementSize
        set(value) {
            position = value * elementSize
        }

    override fun rewind() {
        buffer.rewind()
    }

    override fun copyBuffer(sourceBuffer: ByteBuffer, sourceOffset: Int, sourceSizeInBytes: Int) {
        buffer.put(buffer.position(), sourceBuffer, sourceOffset, sourceSizeInBytes)
        position += sourceSizeInBytes
    }

    override fun write(vararg v: Vector3): Unit = v.forEach { write(it) }
    override fun write(x: Byte) { buffer.put(x) }
    override fun write(x: Short) { buffer.putShort(x) }
    override fun write(x: Int) { buffer.putInt(x) }
    override fun write(x: Float) { buffer.putFloat(x) }
    override fun write(x: Float, y: Float): Unit = write(floatArrayOf(x, y))
    override fun write(x: Float, y: Float, z: Float): Unit = write(floatArrayOf(x, y, z))
    override fun write(x: Float, y: Float, z: Float, w: Float): Unit = write(floatArrayOf(x, y, z, w))
    override fun write(v: Vector2): Unit = write(v.x.toFloat(), v.y.toFloat())
    override fun write(v: Vector3): Unit = write(v.x.toFloat(), v.y.toFloat(), v.z.toFloat())
    override fun write(v: Vector4): Unit = write(v.x.toFloat(), v.y.toFloat(), v.z.toFloat(), v.w.toFloat())
    override fun write(v: IntVector2): Unit = intArrayOf(v.x, v.y).forEach { write(it) }
    override fun write(v: IntVector3): Unit = intArrayOf(v.x, v.y, v.z).forEach { write(it) }
    override fun write(v: IntVector4): Unit = intArrayOf(v.x, v.y, v.z, v.w).forEach { write(it) }
    override fun write(v: Matrix33): Unit = write(v[0], v[1], v[2])
    override fun write(v: Matrix44): Unit = v.toDoubleArray().forEach { write(it.toFloat()) }
    override fun write(v: ColorRGBa): Unit = write(v.r.toFloat(), v.g.toFloat(), v.b.toFloat(), v.alpha.toFloat())
    override fun write(a: FloatArray, offset: Int, size: Int) {
        for (i in offset until offset + size) buffer.putFloat(a[i])
    }
}

class ColorBufferNullGL(
    override val width: Int,
    override val height: Int,
    override val format: ColorFormat,
    override val type: ColorType,
    override val session: Session?
) : ColorBuffer() {
    override val contentScale = 1.0
    override val levels = 1
    override val multisample: BufferMultisample = BufferMultisample.Disabled
    override val shadow: ColorBufferShadow = stub(ColorBufferShadow::class.java)
    override var wrapU = WrapMode.CLAMP_TO_EDGE
    override var wrapV = WrapMode.CLAMP_TO_EDGE
    override var filterMin = MinifyingFilter.LINEAR
    override var filterMag = MagnifyingFilter.LINEAR
    override var anisotropy = 0.0
    override var flipV = false
    /**
     * Saving writes no file and toDataUrl gives an empty string in this stub, unlike OPENRNDR,
     * which encodes the image.
     */
    override fun saveToFile(file: File, imageFileFormat: ImageFileFormat, async: Boolean) {}
    override fun toDataUrl(imageFileFormat: ImageFileFormat) = ""
    override fun write(sourceBuffer: ByteBuffer, sourceFormat: ColorFormat, sourceType: ColorType, level: Int) {}
    override fun write(sourceBuffer: MPPBuffer, sourceFormat: ColorFormat, sourceType: ColorType, x: Int, y: Int, width: Int, height: Int, level: Int) {}
    /**
     * read leaves targetBuffer untouched here, while OPENRNDR fills it with the texture's pixels.
     */
    override fun read(targetBuffer: ByteBuffer, targetFormat: ColorFormat, targetType: ColorType, level: Int) {}
    override fun copyTo(target: ColorBuffer, fromLevel: Int, toLevel: Int, sourceRectangle: IntRectangle, targetRectangle: IntRectangle, filter: MagnifyingFilter) {}
    override fun copyTo(target: ColorBuffer, fromLevel: Int, toLevel: Int, filter: MagnifyingFilter) {}
    override fun copyTo(target: ArrayTexture, layer: Int, fromLevel: Int, toLevel: Int) {}
    /**
     * fill does nothing in this stub, while OPENRNDR clears the buffer to the color.
     */
    override fun fill(color: ColorRGBa) {}
    override fun filter(filterMin: MinifyingFilter, filterMag: MagnifyingFilter) {}
    override fun destroy() {}
    override fun bind(unit: Int) {}
    override fun generateMipmaps() {}
}
