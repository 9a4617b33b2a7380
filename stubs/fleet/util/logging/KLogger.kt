// Stand-in for the host IDE's logger, on the platform logger.
package fleet.util.logging

import java.lang.System.Logger.Level

class KLogger(name: String) {
  private val logger = System.getLogger(name)

  fun trace(message: () -> Any?) = logger.log(Level.TRACE) { message().toString() }
  fun debug(message: () -> Any?) = logger.log(Level.DEBUG) { message().toString() }
  fun error(message: String) = logger.log(Level.ERROR, message)
}
