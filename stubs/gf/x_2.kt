// Stand-in for a minified helper class: hands on to kotlin's List.firstOrNull.
package gf

object x_2 {
    fun <T> G0(list: List<T>) = list.firstOrNull()
}
