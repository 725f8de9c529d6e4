// Stand-in for the Flutter engine's surface producer callback.
package io.flutter.plugin.editing

class a_2(val kind: Int, val target: Any)
