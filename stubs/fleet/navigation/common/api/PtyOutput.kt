// Stand-in for the host IDE's reference to a pty's output.
package fleet.navigation.common.api

import fleet.util.UID

data class PtyOutput(val id: UID)
