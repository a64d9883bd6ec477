// Stand-in for a minified helper: kotlin's String.toLongOrNull.
package zf

object j_2 {
    fun e1(value: String) = value.toLongOrNull()
}
