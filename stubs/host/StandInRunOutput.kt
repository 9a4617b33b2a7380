// Stand-in for the run side's two attach services: each serves the batches of pty commands that its caller writes
// for a run, keyed by the run node's uid (AttachApi) or by the launch's pty output (AttachApiV2).
package host

import fleet.common.run.api.*
import fleet.common.run.api.v2.internal.AttachApiV2
import fleet.navigation.common.api.PtyOutput
import fleet.util.UID
import kotlinx.coroutines.flow.*

class StandInRunOutput : AttachApi, AttachApiV2 {
  private val outputs = mutableMapOf<Any, MutableSharedFlow<List<PtyCommand>>>()

  private fun output(key: Any) = outputs.getOrPut(key) { MutableSharedFlow(replay = 1000) }

  fun write(key: Any, commands: List<PtyCommand>) {
    output(key).tryEmit(commands)
  }

  override fun attach(runNodeUid: UID, input: Flow<String>, offset: Long) = output(runNodeUid).drop(offset.toInt())

  override fun attach(ptyOutput: PtyOutput, input: Flow<String>, offset: Long) = output(ptyOutput).drop(offset.toInt())
}
