/*
 * Plays layered vector scenes as a timed show. Gson parses config.json, post.json and each scene
 * file named in args before the window is configured. Inside the program, each scene gets its own
 * camera keyframer and a list of per-layer draw closures, and the post keys become one eased
 * channel per Double property. Each frame wraps the clock into the run length and lets every scene
 * whose window covers that time draw its layers into an offscreen target. It then samples the post
 * channels into a fresh PostKey and sends the target through the blur and glitch filters onto the
 * window.
 */
package sketches.serialization

import animation.animation
import animation.stagger
import com.google.gson.Gson
import config.RuntimeConfiguration
import filters.RadialBlur
import filters.RowGlitch
import java.io.File
import keyframer.Keyframer
import keyframer.KeyframerChannel
import keyframer.KeyframerTCB
import kotlin.reflect.KMutableProperty1
import kotlin.reflect.KProperty1
import kotlin.reflect.full.createType
import kotlin.reflect.full.declaredMemberProperties
import kotlin.reflect.full.isSubtypeOf
import kotlin.reflect.full.withNullability
import org.openrndr.Fullscreen
import org.openrndr.application
import org.openrndr.color.ColorRGBa
import org.openrndr.draw.*
import org.openrndr.extras.easing.Easing
import org.openrndr.math.Matrix44
import org.openrndr.math.Vector3
import org.openrndr.math.transforms.transform
import org.openrndr.shape.Composition
import org.openrndr.svg.loadSVG
import serialization.CameraKey
import serialization.PostKey
import serialization.SimpleCameraKey
import serialization.SimpleLayer
import serialization.SimplePostKey
import serialization.SimpleScene

/**
 * Plays the scene files named on the command line with the settings in config.json and the post
 * keys in post.json: each scene from its startTime for its duration, in zIndex order, drawn into a
 * render target that RadialBlur and RowGlitch then filter onto the window.
 */
fun main(args: Array<String>) = application {
    // All three kinds of file are read once, at start; readText throws if a file is missing, so
    // the player never reaches configure without them.
    val gson = Gson()
    val config = gson.fromJson(File("config.json").readText(), RuntimeConfiguration::class.java)
    // sortedBy is stable, so scenes with equal zIndex keep their command-line order, and that
    // order is the drawing order in extend.
    val scenes = args.map { gson.fromJson(File(it).readText(), SimpleScene::class.java) }.sortedBy { it.zIndex }
    val postKeys = gson.fromJson(File("post.json").readText(), Array<SimplePostKey>::class.java)

    configure {
        width = config.windowWidth
        height = config.windowHeight
        fullscreen = if (config.fullscreen) Fullscreen.CURRENT_DISPLAY_MODE else Fullscreen.DISABLED
    }
    program {
        // The render size is independent of the window size; the final drawer.image call stretches
        // the filtered result to the window.
        val target = renderTarget(config.renderWidth, config.renderHeight) { colorBuffer(); depthBuffer() }
        // blurred and glitched have the same size as the target: RadialBlur writes target into
        // blurred, then RowGlitch writes blurred into glitched.
        val blurred = colorBuffer(config.renderWidth, config.renderHeight)
        val glitched = colorBuffer(config.renderWidth, config.renderHeight)
        val radialBlur = RadialBlur()
        val rowGlitch = RowGlitch()
        // Each vertex has 3 + 4 + 2 + 1 float32 values (40 bytes). Fill and pattern generators
        // must write position, colour, texture coordinate and fade in this order. The shade styles
        // read the fade value as va_fade.
        val triangles = vertexBuffer(vertexFormat {
            position(3)
            color(4)
            textureCoordinate(2)
            attribute("fade", VertexElementType.FLOAT32)
        }, 200_000)

        // put(0, …) writes from vertex 0 and returns the count written, so each call overwrites
        // the previous layer's vertices; this works only because they are drawn at once. Resetting
        // shadeStyle keeps later lineStrips calls from using this style.
        fun drawTriangles(style: ShadeStyle, generate: BufferWriter.() -> Unit) {
            val count = triangles.put(0, generate)
            drawer.shadeStyle = style
            drawer.vertexBuffer(triangles, DrawPrimitive.TRIANGLES, 0, count)
            drawer.shadeStyle = null
        }

        // The fill colour comes from the vertex colour, and its alpha is scaled by the envelope
        // fade written per vertex.
        val fillStyle = shadeStyle { fragmentTransform = "x_fill = va_color; x_fill.a *= va_fade;" }

        // repeats of a layer share their file and pattern: each is loaded once
        val compositions = mutableMapOf<String, Composition>()
        // Keyed by pattern path, so layers that name the same pattern share one loaded
        // ColorBuffer.
        val images = mutableMapOf<String, ColorBuffer>()

        // Builds a closure that draws this layer at a time measured from its scene's start. The
        // transform, staggers and animation are worked out once here rather than every frame.
        fun layerDrawer(scene: SimpleScene, layer: SimpleLayer, camera: KeyframerTCB<SimpleCameraKey, CameraKey>): (Double) -> Unit {
            // getOrPut loads an SVG only on the first request for its path; later layers with the
            // same file reuse that Composition.
            val composition = compositions.getOrPut(layer.file) { loadSVG(layer.file) }
            val start = layer.time
            val end = layer.time + layer.duration
            // The builder multiplies each step on the right, so points are pitched first, then
            // rolled, yawed, scaled, moved by x and y, and finally pushed away from the camera by
            // distance along −z.
            val transform = transform {
                translate(Vector3(0.0, 0.0, -layer.distance))
                translate(Vector3(layer.x, layer.y, 0.0))
                scale(layer.scale)
                rotate(Vector3.UNIT_Y, layer.yaw)
                rotate(Vector3.UNIT_Z, layer.roll)
                rotate(Vector3.UNIT_X, layer.pitch)
            }
            val lineStagger = stagger(layer.lineStagger)
            val animationStagger = stagger(layer.animationStagger)
            // An animation name other than "flipX" gives the identity matrix.
            val animate = animation(layer.animation)
            // A type other than stroke, fill or pattern falls through to the empty closure at the
            // end, so the layer draws nothing.
            when (layer.type) {
                "stroke" -> {
                    val stroke = StrokeLayer(scene, layer, { composition }, start, end, camera, transform,
                        lineStagger, animationStagger, animate, layer.envelope, layer.phase)
                    // Fresh lists each frame: generate fills them in step, with one colour and
                    // weight per tube, and lineStrips draws them.
                    return { time ->
                        val tubes = mutableListOf<List<Vector3>>()
                        val colors = mutableListOf<ColorRGBa>()
                        val weights = mutableListOf<Double>()
                        stroke.generate(time, tubes, colors, weights)
                        drawer.lineStrips(tubes, weights, colors)
                    }
                }
                "fill" -> {
                    val fill = FillLayer(layer, { composition }, start, end, transform,
                        animationStagger, lineStagger, animate, layer.envelope)
                    return { time -> drawTriangles(fillStyle) { fill.generate(time, this) } }
                }
                "pattern" -> {
                    // The !! means a pattern layer without a pattern throws here while the players
                    // are being built, before any frame is drawn.
                    val image = images.getOrPut(layer.pattern!!) { loadImage(layer.pattern!!) }
                    val pattern = PatternLayer(layer, { composition }, { image }, start, end, transform,
                        animationStagger, lineStagger, animate, layer.envelope)
                    // Each pattern layer gets its own style, because its image is bound as
                    // p_pattern and tinted by the vertex colour.
                    val patternStyle = shadeStyle {
                        fragmentTransform = "x_fill = va_color * texture(p_pattern, va_texCoord0); x_fill.a *= va_fade;"
                        parameter("pattern", image)
                    }
                    return { time -> drawTriangles(patternStyle) { pattern.generate(time, this) } }
                }
            }
            return { _ -> }
        }

        // Pairs each scene with its layer closures, still in zIndex order. Each scene's camera
        // keys feed only that scene's layers.
        val players = scenes.map { scene ->
            val camera = KeyframerTCB<SimpleCameraKey, CameraKey>()
            scene.camera.forEach { camera.add(it) }
            val layers = scene.getResolvedLayers().map { layerDrawer(scene, it, camera) }
            scene to layers
        }

        val post = Keyframer<SimplePostKey, PostKey>()
        // Nullability is stripped first, so both Double and Double? properties pass.
        val postDoubles = { p: KProperty1<*, *> -> p.returnType.withNullability(false).isSubtypeOf(Double::class.createType()) }
        for (key in postKeys) {
            SimplePostKey::class.declaredMemberProperties.filter(postDoubles).forEach { p ->
                (p.get(key) as Double?)?.let {
                    // A key whose property is null adds nothing, so its channel just eases between
                    // the keys that set it. The key's easing, Linear if none is given, shapes the
                    // segment that leads into it.
                    post.channels.getOrPut(p.name) { KeyframerChannel() }.add(key.time, it, (key.easing ?: Easing.Linear).function)
                }
            }
        }

        @Suppress("UNCHECKED_CAST")
        val postProperties = PostKey::class.declaredMemberProperties.filter(postDoubles).map { it as KMutableProperty1<PostKey, Double> }

        extend {
            // When looping is off, the first frame at or past runLength exits without drawing.
            if (!config.loop && seconds >= config.runLength) {
                application.exit()
                return@extend
            }
            // Wraps the clock, e.g. runLength 4 and seconds 5.5 give time 1.5.
            val time = seconds % config.runLength

            drawer.isolatedWithTarget(target) {
                drawer.clear(ColorRGBa.BLACK)
                // Field of view 60, aspect from the render size, depth 0.1 to 1000, so a layer
                // pushed back by its distance must fall inside that range.
                drawer.perspective(60.0, config.renderWidth.toDouble() / config.renderHeight, 0.1, 1000.0)
                drawer.view = Matrix44.IDENTITY
                drawer.depthWrite = true
                drawer.depthTestPass = DepthTestPass.LESS_OR_EQUAL
                for ((scene, layers) in players) {
                    // A scene is live on [startTime, startTime + duration) and gets local time:
                    // startTime 2 at time 3 draws its layers at 1.
                    if (time >= scene.startTime && time < scene.startTime + scene.duration) {
                        layers.forEach { it(time - scene.startTime) }
                    }
                }
            }

            // Fresh each frame; a property with no channel keeps PostKey's default value.
            val postKey = PostKey()
            postProperties.forEach { p ->
                post.channels[p.name]?.let { p.set(postKey, it.position(time)) }
            }
            radialBlur.amp0 = postKey.rbAmp0
            radialBlur.amp1 = postKey.rbAmp1
            radialBlur.vignette = postKey.rbVignette
            radialBlur.aberration = postKey.rbAberration
            radialBlur.radius = postKey.rbScale
            // The channel value is truncated, so 47.9 rows become 47.
            rowGlitch.rows = postKey.rgRows.toInt()
            rowGlitch.separation = postKey.rgSeparation
            rowGlitch.amplitude = postKey.rgAmplitude
            rowGlitch.phase = postKey.rgPhase
            radialBlur.apply(target.colorBuffer(0), blurred)
            rowGlitch.apply(blurred, glitched)
            // The target's resolution is stretched to the current window width and height.
            drawer.image(glitched, 0.0, 0.0, width.toDouble(), height.toDouble())
        }
    }
}
