// Stand-in for a minified helper class: hands on to kotlin's String.toLongOrNull.
package zf

object j_2 {
    fun e1(value: String) = value.toLongOrNull()
}
