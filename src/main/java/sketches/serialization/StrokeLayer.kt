/*
 * Turns a scene layer's vector composition into 3D polyline tubes, with a matching color and
 * stroke weight for each, at one moment in time. A StrokeLayer is built from the scene, the layer
 * description, a composition supplier, a time window and a camera keyframer. generate is then
 * called per frame and appends to lists the caller owns. Inside the window it derives normalized
 * progress and builds a fixed or camera-tracking transform. For each shape node it then computes
 * eased, staggered trim ranges for the layer's line-grow mode and maps each trimmed contour into
 * scene space.
 */
package sketches.serialization

import animation.Shift
import animation.Stagger
import animation.shift
import keyframer.KeyframerTCB
import kotlin.math.max
import kotlin.reflect.KMutableProperty1
import kotlin.reflect.full.createType
import kotlin.reflect.full.declaredMemberProperties
import kotlin.reflect.full.isSubtypeOf
import kotlin.reflect.full.primaryConstructor
import kotlin.reflect.full.withNullability
import org.openrndr.color.ColorRGBa
import org.openrndr.math.Matrix44
import org.openrndr.math.Vector3
import org.openrndr.math.Vector4
import org.openrndr.math.map
import org.openrndr.math.transforms.transform
import org.openrndr.shape.Composition
import org.openrndr.shape.CompositionNode
import serialization.CameraKey
import serialization.LineGrow
import serialization.SimpleCameraKey
import serialization.SimpleLayer
import serialization.SimpleScene
import serialization.Tracking

/**
 * The three stagger defaults have identical bodies but are separate lambda instances. generate
 * compares animationStagger with noAnimationStagger by reference, so only passing that exact
 * instance skips per-node animation staggering. Stagger(0.0, 1.0) passes eased progress through
 * unchanged.
 */
private val defaultLineStagger = { _: Composition, _: CompositionNode -> Stagger(0.0, 1.0) }
private val defaultAnimationStagger = { _: Composition, _: CompositionNode -> Stagger(0.0, 1.0) }
private val noAnimationStagger = { _: Composition, _: CompositionNode -> Stagger(0.0, 1.0) }
/**
 * Returns the identity matrix for every eased time, so by default nodes are not animated.
 */
private val defaultAnimate = { _: Double -> Matrix44.IDENTITY }

internal class StrokeLayer(
        val scene: SimpleScene,
        val layerDescription: SimpleLayer,
        val compositionFunc: () -> Composition,
        val start: Double,
        val end: Double,
        val camera: KeyframerTCB<in SimpleCameraKey, CameraKey>,
        val transform: Matrix44,
        val lineStagger: (composition: Composition, node: CompositionNode) -> Stagger = defaultLineStagger,
        val animationStagger: (composition: Composition, node: CompositionNode) -> Stagger = defaultAnimationStagger,
        val animate: (Double) -> Matrix44 = defaultAnimate,
        val envelope: Array<Double> = arrayOf(0.0, 0.5, 0.5, 1.0),
        val phase: Double = 0.0) {

    /**
     * Built once per layer from the layer's lineShift setting and the scene time scale, which
     * defaults to 1.0 when the scene has none. Its per-node result supplies the phase offset for
     * closed contours.
     */
    val lineShiftFunction = shift(layerDescription.lineShift, scene.timeScale ?: 1.0)

    fun generate(
            seconds: Double,
            tubes: MutableList<List<Vector3>>,
            colors: MutableList<ColorRGBa>,
            weights: MutableList<Double>) {
        // Outside the half-open window nothing is appended. When end equals start the window is
        // empty, so the division below never sees a zero span.
        if (seconds >= start && seconds < end) {
            // Normalized progress in [0, 1); for example, start 2, end 6 and seconds 3 give 0.25.
            val dt = ((seconds - start) / (end - start))
            // Layer-wide animation matrix from eased progress over a unit range. Each node
            // replaces it below unless animationStagger is the noAnimationStagger instance.
            var animation = animate(layerDescription.animationEasing.function(dt, 0.0, 1.0, 1.0))

            val composition = compositionFunc()
            // Entries 0 and 1 bound the progress range over which tr ramps from 0 to 1, and
            // entries 2 and 3 bound the range for tl. A shorter envelope repeats its last entry,
            // so [0.2] yields 0.2 for all four. An empty envelope falls back to 0, 0.5, 0.5 and 1.
            val tr0 = envelope.getOrElse(0) { envelope.lastOrNull() ?: 0.0 }
            val tr1 = envelope.getOrElse(1) { envelope.lastOrNull() ?: 0.5 }

            val tl0 = envelope.getOrElse(2) { envelope.lastOrNull() ?: 0.5 }
            val tl1 = envelope.getOrElse(3) { envelope.lastOrNull() ?: 1.0 }

            // Fixed tracking keeps the constructor transform; every other mode follows the camera
            // keyframer.
            val trackingTransform = if (layerDescription.tracking == Tracking.Fixed) {
                transform
            } else {
                // Camera sampling time, where only the time elapsed since start is scaled by
                // trackingSpeed over the time scale. For example, start 2, seconds 4, offset 0,
                // speed 0.5 and time scale 1 give 4 + 1 = 5.
                val time = seconds + layerDescription.trackingOffset  + (seconds - start) * layerDescription.trackingSpeed / (scene.timeScale ?: 1.0)
                // sample every Double property of the camera key from the matching keyframer channel
                val cameraKey = CameraKey::class.primaryConstructor!!.call()
                // Only properties typed Double or Double? are taken, and each is cast to a mutable
                // property so it can be assigned.
                for (d in CameraKey::class.declaredMemberProperties.filter { it.returnType.withNullability(false).isSubtypeOf(Double::class.createType()) }.map { it as KMutableProperty1<CameraKey, Double> }) {
                    camera.channels[d.name]?.let {
                        d.set(cameraKey, it.position(time))
                    }
                }


                // The builder lists steps outermost first. Points are therefore pitched, rolled,
                // yawed and scaled, then moved by the layer offset, and finally moved to the
                // camera position pushed back by the layer distance along z.
                transform {
                    translate(cameraKey.position - Vector3(0.0, 0.0, layerDescription.distance))
                    translate(Vector3(layerDescription.x, layerDescription.y, 0.0))
                    scale(layerDescription.scale)
                    rotate(Vector3.UNIT_Y, layerDescription.yaw)
                    rotate(Vector3.UNIT_Z, layerDescription.roll)
                    rotate(Vector3.UNIT_X, layerDescription.pitch)

                }
            }

            // Entries are appended in node order and, within a node, in contour order.
            for (node in composition.findShapes()) {
                // The node's stagger window rescales the staggered progress to 0..1 with clamping
                // outside it. For example, a window of 0.2..0.6 and eased progress 0.4 give 0.5.
                if (animationStagger != noAnimationStagger) {
                    val ans = animationStagger(composition, node)
                    val edt = layerDescription.animationStaggerEasing.function(dt, 0.0, 1.0, 1.0)
                    val t = map(ans.start, ans.end, 0.0, 1.0, edt).coerceIn(0.0, 1.0)
                    val et = layerDescription.animationEasing.function(t, 0.0, 1.0, 1.0)
                    animation = animate(et)
                }

                // Evaluated per node and per call, so the phase can differ between nodes and over
                // time.
                val lineShift = lineShiftFunction(composition, node, seconds)
                // The node animation is applied first in local space, then the tracking transform.
                val ta = trackingTransform * animation

                // contour points are mapped from 1280x720 canvas space to scene units, centred and with y up
                if (layerDescription.lineGrow == LineGrow.LeftRight) {
                    // With the default envelope, eased line progress 0.25 gives tr 0.5 and tl 0,
                    // which draws the first half. Progress 0.75 gives tr 1 and tl 0.5, which draws
                    // the second half. The stroke therefore grows in from its start and then
                    // retracts toward its end.
                    val ls = lineStagger(composition, node)
                    val edt = layerDescription.lineStaggerEasing.function(dt, 0.0, 1.0, 1.0)
                    val t = map(ls.start, ls.end, 0.0, 1.0, edt).coerceIn(0.0, 1.0)
                    val et = layerDescription.lineEasing.function(t, 0.0, 1.0, 1.0)
                    val tr = map(tr0, tr1, 0.0, 1.0, et).coerceIn(0.0, 1.0)
                    val tl = map(tl0, tl1, 0.0, 1.0, et).coerceIn(0.0, 1.0)

                    for (contour in node.shape.contours) {
                        // Only closed contours are offset by the layer phase plus the node's
                        // line-shift phase; open contours always start at 0.
                        val p = if (contour.closed) phase + lineShift.phase else 0.0
                        // As a worked mapping, canvas point (640, 360) lands on (0, 0) and (1280,
                        // 0) lands on (64, 36), before ta is applied.
                        tubes.add(contour.sub(p + tl, p + tr).adaptivePositions().map {
                            (ta * Vector4(0.1 * (it.x - 640.0), (720 - it.y - 360.0) * 0.1, 0.0, 1.0)).xyz
                        })
                        // The layer stroke overrides the node's stroke, and white is used when
                        // neither is set.
                        val stroke = layerDescription.stroke ?: node.effectiveStroke ?: ColorRGBa.WHITE

                        // Hue shift, saturation and shade are applied in HSV, then the color is
                        // converted back to RGB.
                        fun prepareColor(c: ColorRGBa) = c.toHSVa().shiftHue(layerDescription.hue).saturate(layerDescription.saturation).shade(layerDescription.brightness).toRGBa()

                        val shiftedColor = prepareColor(stroke)
                        colors.add(shiftedColor)
                        // Adding one color and one weight per tube keeps the three lists
                        // index-aligned.
                        weights.add(1.0 + layerDescription.strokeWeight)
                    }
                }

                if (layerDescription.lineGrow == LineGrow.Center) {
                    // Uses the same trim amounts as LeftRight, but halved and mirrored, so the
                    // stroke grows from both endpoints toward the contour midpoint.
                    val ls = lineStagger(composition, node)
                    val edt = layerDescription.lineStaggerEasing.function(dt, 0.0, 1.0, 1.0)
                    val t = map(ls.start, ls.end, 0.0, 1.0, edt).coerceIn(0.0, 1.0)
                    val et = layerDescription.lineEasing.function(t, 0.0, 1.0, 1.0)
                    val tr = map(tr0, tr1, 0.0, 1.0, et).coerceIn(0.0, 1.0)
                    val tl = map(tl0, tl1, 0.0, 1.0, et).coerceIn(0.0, 1.0)

                    for (contour in node.shape.contours) {
                        val p = if (contour.closed) phase + lineShift.phase else 0.0
                        // With tl 0 and tr 0.6 this draws 0..0.3, and the next tube draws 0.7..1.
                        // At tr 1 the two pieces meet at 0.5.
                        tubes.add(contour.sub(p + tl * 0.5, p + tr * 0.5).adaptivePositions().map {
                            (ta * Vector4(0.1 * (it.x - 640.0), (720 - it.y - 360.0) * 0.1, 0.0, 1.0)).xyz
                        })
                        tubes.add(contour.sub(p + 1.0 - tr * 0.5, p + 1.0 - tl * 0.5).adaptivePositions().map {
                            (ta * Vector4(0.1 * (it.x - 640.0), (720 - it.y - 360.0) * 0.1, 0.0, 1.0)).xyz
                        })
                        val stroke = layerDescription.stroke ?: node.effectiveStroke ?: ColorRGBa.WHITE

                        fun prepareColor(c: ColorRGBa) = c.toHSVa().shiftHue(layerDescription.hue).saturate(layerDescription.saturation).shade(layerDescription.brightness).toRGBa()

                        val shiftedColor = prepareColor(stroke)
                        // Each contour yields two tubes here, so its color and weight are each
                        // added twice.
                        colors.add(shiftedColor)
                        colors.add(shiftedColor)
                        weights.add(1.0 + layerDescription.strokeWeight)
                        weights.add(1.0 + layerDescription.strokeWeight)
                    }
                }

                if (layerDescription.lineGrow == LineGrow.LeftRightTips) {
                    val ls = lineStagger(composition, node)
                    val edt = layerDescription.lineStaggerEasing.function(dt, 0.0, 1.0, 1.0)
                    val t = map(ls.start, ls.end, 0.0, 1.0, edt).coerceIn(0.0, 1.0)
                    val et = layerDescription.lineEasing.function(t, 0.0, 1.0, 1.0)
                    val tr = map(tr0, tr1, 0.0, 1.0, et).coerceIn(0.0, 1.0)
                    val tl = map(tl0, tl1, 0.0, 1.0, et).coerceIn(0.0, 1.0)

                    // The tip length scales with the visible span. It is zero when tl reaches or
                    // passes tr, which gives zero-length tips.
                    val ld = max(0.0, tr - tl)
                    for (contour in node.shape.contours) {
                        val p = if (contour.closed) phase + lineShift.phase else 0.0
                        // For example, tl 0.2, tr 0.6 and lineTipLength 0.25 give ld 0.4. The tips
                        // then cover 0.2 to 0.3 and 0.6 back to 0.5, rather than the whole span.
                        tubes.add(contour.sub(p + tl, p + tl + ld * layerDescription.lineTipLength).adaptivePositions().map {
                            (ta * Vector4(0.1 * (it.x - 640.0), (720 - it.y - 360.0) * 0.1, 0.0, 1.0)).xyz
                        })
                        // This range runs from tr back toward tl, mirroring the tip above.
                        tubes.add(contour.sub(p + tr, p + tr - ld * layerDescription.lineTipLength).adaptivePositions().map {
                            (ta * Vector4(0.1 * (it.x - 640.0), (720 - it.y - 360.0) * 0.1, 0.0, 1.0)).xyz
                        })
                        val stroke = layerDescription.stroke ?: node.effectiveStroke ?: ColorRGBa.WHITE

                        fun prepareColor(c: ColorRGBa) = c.toHSVa().shiftHue(layerDescription.hue).saturate(layerDescription.saturation).shade(layerDescription.brightness).toRGBa()

                        val shiftedColor = prepareColor(stroke)
                        colors.add(shiftedColor)
                        colors.add(shiftedColor)
                        weights.add(1.0 + layerDescription.strokeWeight)
                        weights.add(1.0 + layerDescription.strokeWeight)
                    }
                }
            }
        }
    }
}
