/*
 * Callback with three int positions, one per wheel.
 */
package unnamed

/**
 * Told the province, city and district positions the address picker shows when its finish
 * button is tapped.
 */
interface FinishListener {
    fun onFinish(provincePosition: Int, cityPosition: Int, districtPosition: Int)
}
