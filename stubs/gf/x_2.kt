// Stand-in for a minified helper: kotlin's List.firstOrNull.
package gf

object x_2 {
    fun <T> G0(list: List<T>) = list.firstOrNull()
}
