// Stand-in for the barcode scanner plug-in's holder of a value.
package i3

class o_2 {
    var U: Any? = null
}
