/*
 * Builds a scene's final layer list from its timing values, a camera key list, layers and named
 * prototype layers. Each layer is merged with the prototypes it names and the "*" default
 * prototype, then resolved and flattened into SimpleLayer values.
 */
package serialization

class SimpleScene(
    val startTime: Double,
    val timeScale: Double?,
    val duration: Double,
    val zIndex: Int,
    val prototypes: Map<String, CascadingLayer>,
    val camera: List<SimpleCameraKey>,
    val layers: List<CascadingLayer>
) {
    fun getResolvedLayers(): List<SimpleLayer> {
        return layers.flatMap { layer ->
            val defaultPrototype = prototypes.getOrDefault("*", CascadingLayer())
            val prototypeNames = layer.prototype?.let { pr ->
                pr.split(" ").filter { it.isNotBlank() }.map { it.trim() }
            } ?: emptyList()
            val namedPrototypes = prototypeNames.map { prototypes[it] ?: CascadingLayer() }
            // Chain order is the layer, its named prototypes in reverse of how they are listed,
            // then "*". For example, "a b" gives [layer, b, a, *], which reduce merges left to
            // right with +.
            val prototypeChain = listOf(layer) + namedPrototypes.reversed() + listOf(defaultPrototype)

            prototypeChain.reduce { a, b -> a + b }.resolve().flatten()
        }
    }
}
