// Stand-in for the barcode scanner plug-in's detection speed.
package u2

enum class c { NORMAL, UNRESTRICTED }
