/*
 * Renderer stand-in: no OPENRNDR GL backend is served here, so this plain application runs a
 * program's frames without a window. openrndr-application loads ApplicationBaseNullGL before any
 * GL backend, so `application {}` picks it up with no wiring. Drawing goes to DriverNullGL.
 */
package org.openrndr.internal.nullgl

import org.openrndr.*
import org.openrndr.draw.Drawer
import org.openrndr.draw.renderTarget
import org.openrndr.internal.Driver
import org.openrndr.math.Vector2

class ApplicationBaseNullGL : ApplicationBase() {
    /**
     * No displays are listed here, unlike a windowed backend, which reports the connected
     * monitors.
     */
    override val displays: List<Display> = emptyList()
    override fun build(program: Program, configuration: Configuration): Application =
        ApplicationNullGL(program, configuration)
}

class ApplicationNullGL(override var program: Program, override var configuration: Configuration) : Application() {
    private var frames = 0
    private var exitRequested = false

    override suspend fun setup() {
        val driver = DriverNullGL()
        Driver.driver = driver.driver
        program.application = this
        program.driver = driver.driver
        program.width = configuration.width
        program.height = configuration.height
        program.clock = { seconds }
        program.drawer = Drawer(driver.driver)
        driver.window = renderTarget(program.width, program.height) { colorBuffer(); depthBuffer() }
        program.setup()
    }

    override fun loop() {
        while (!exitRequested) {
            program.dispatcher.execute()
            program.drawImpl()
            frames++
        }
        program.ended.trigger(ProgramEvent(ProgramEventType.ENDED))
    }

    override fun exit() {
        exitRequested = true
    }

    /** A stand-in clock: 1/60 s a frame. */
    override val seconds: Double get() = frames / 60.0

    override fun requestDraw() {}
    override fun requestFocus() {}
    override var clipboardContents: String? = null
    override var windowTitle = ""
    override var windowPosition = Vector2.ZERO
    /**
     * Setting windowSize is ignored and reads back the program's size, unlike the GLFW
     * application, which resizes its window.
     */
    override var windowSize: Vector2
        get() = Vector2(program.width.toDouble(), program.height.toDouble())
        set(_) {}
    override var windowResizable = false
    override var windowMultisample: WindowMultisample = WindowMultisample.Disabled
    override var cursorPosition = Vector2.ZERO
    override var cursorVisible = true
    override var cursorHideMode = MouseCursorHideMode.HIDE
    override var cursorType = CursorType.ARROW_CURSOR
    override val pointers: List<Pointer> = emptyList()
    override var presentationMode = PresentationMode.AUTOMATIC
    override var windowContentScale = 1.0
}
