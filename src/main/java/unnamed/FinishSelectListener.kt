/*
 * Callback with three int positions, called on every wheel change rather than once at the end.
 */
package unnamed

/**
 * Told the province, city and district positions of the address picker after each wheel change,
 * so the lower wheels can be refilled for the new choice.
 */
interface FinishSelectListener {
    fun onFinishSelect(provincePosition: Int, cityPosition: Int, districtPosition: Int)
}
