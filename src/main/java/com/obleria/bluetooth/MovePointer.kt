/*
 * Sends one report of relative mouse motion and wheel movement to the command host.
 */
package com.obleria.bluetooth

suspend fun movePointer(dx: Int, dy: Int, wheel: Int, controller: HidRemoteController) {
    controller.withCommandHost { host ->
        controller.writer.writeMotion(HidReports.mouse(dx, dy, wheel), host)
    }
}
