// Stand-in for the run protocol's task types.
package fleet.protocol.run

data class TaskType(val id: String)
