// Stand-in for the host IDE's ids.
package fleet.util

typealias UID = String
