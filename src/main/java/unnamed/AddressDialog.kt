/*
 * Shows a three-level wheel picker (id_province, id_city, id_district) whose rows the caller
 * supplies through the set methods, plus an extra id_district1 wheel. Every wheel change goes
 * through onChanged. It updates the stored indices and clears remembered lower-level positions
 * when a higher wheel moves. It then hands all three indices to finishSelectListener. Until the
 * user scrolls a wheel in this dialog, the companion's static positions preselect that wheel
 * whenever it is refilled.
 */
package unnamed

import Wheel.ArrayWheelAdapter
import Wheel.OnWheelChangedListener
import Wheel.WheelView
import android.content.Context
import android.view.View
import com.quaronor.rancher.R
import kotlinx.android.synthetic.main.dialog_address_layout.*

class AddressDialog(context : Context) : BaseDialog(context), OnWheelChangedListener {
    private lateinit var provinces: Array<String>
    private lateinit var cities: Array<String>
    // Set by onChanged once the user moves the province wheel; while false, setProvinces restores
    // lastProvince.
    private var provinceScrolled: Boolean = false
    private var cityScrolled:Boolean=false
    private var districtScrolled:Boolean=false
    // Read only by the finish button handler; reading it while unassigned throws.
    lateinit var finishListener: FinishListener
    // Called on every wheel change, so it must be assigned before any wheel moves.
    lateinit var finishSelectListener: FinishSelectListener
    private var provinceIndex:Int=0
    private var cityIndex:Int=0
    private var districtIndex:Int=0
    private val visibleItemCount: Int=7 // Number of visible items

    // Shown from the constructor, so creating an instance displays it; fields declared above this
    // block are already initialized when show() runs.
    init{
        show()
    }

    companion object {
        /**
         * Static, so these positions are shared by all instances and outlive any one dialog.
         */
        private var lastProvince: Int = 0
        private var lastCity: Int = 0
        private var lastDistrict: Int = 0

        fun setLastProvince(lastProvince: Int) {
            AddressDialog.lastProvince = lastProvince
        }

        fun setLastCity(lastCity: Int) {
            AddressDialog.lastCity = lastCity
        }

        fun setLastDistrict(lastDistrict: Int) {
            AddressDialog.lastDistrict = lastDistrict
        }
    }

    override fun getLayoutId(): Int {
        return R.layout.dialog_address_layout
    }

    // Moving the province wheel forgets any city or district position chosen here: the flag goes
    // false and the static memory goes to 0, so the next setCities or setDistricts starts on row
    // 0. A city move does the same for the district. Example: city scrolled to 3, then province to
    // 5, gives provinceIndex 5, cityScrolled false and lastCity 0.
    override fun onChanged(wheel: WheelView?, oldValue: Int, newValue: Int) {
        if(wheel?.id == R.id.id_province) {
            provinceScrolled=true
            provinceIndex=newValue
            if(cityScrolled){
                cityScrolled=false
                lastCity=0
            }
            if(districtScrolled){
                districtScrolled=false
                lastDistrict=0
            }

        }
        if(wheel?.id == R.id.id_city) {
            cityScrolled=true
            cityIndex=newValue
            if(districtScrolled){
                districtScrolled=false
                lastDistrict=0
            }
        }
        if(wheel?.id == R.id.id_district) {
            districtScrolled=true
            districtIndex=newValue
        }
        // Runs for each registered wheel, including id_district1, which updates none of the
        // indices.
        finishSelectListener.onFinishSelect(provinceIndex,cityIndex,districtIndex)

    }

    fun setProvinceScrolled(provinceScrolled: Boolean) {
        this.provinceScrolled = provinceScrolled
    }

    // Restores lastProvince only while the province wheel is unscrolled, so refilling keeps the
    // user's choice.
    fun setProvinces(provinces: Array<String>) {
        this.provinces = provinces
        id_province.viewAdapter=ArrayWheelAdapter<String>(context, provinces)
        if(!provinceScrolled){
            id_province.setCurrentItem(lastProvince)
        }
        if(provinces.size<visibleItemCount){
            id_city.setVisibleItems(provinces.size)
        }else{
            id_city.setVisibleItems(visibleItemCount)
        }
    }

    fun setDistricts(districts: Array<String>,visible:Boolean) {
        id_district.viewAdapter=ArrayWheelAdapter<String>(context, districts)
        id_district.visibility=View.VISIBLE
        if(!districtScrolled){
            id_district.setCurrentItem(lastDistrict)
        }
        id_district.setVisibleItems(visibleItemCount)
    }
    // Finish dismisses first and then reports the stored indices; close only dismisses.
    override fun initViews() {
        iv_close.setOnClickListener {
            dismiss()
        }
        tv_finish.setOnClickListener {
             dismiss()
            finishListener.onFinish( getProvinceIndex(),   getCityIndex(), getDistrictIndex())
        }
        id_province.addChangingListener(this)
        id_city.addChangingListener(this)
        id_district.addChangingListener(this)
        id_district1.addChangingListener(this)
    }


    fun setCityScrolled(cityScrolled: Boolean) {
        this.cityScrolled = cityScrolled
    }

    fun setCities(cities: Array<String>) {
        id_city.visibility=View.VISIBLE
        this.cities = cities

        id_city.viewAdapter=ArrayWheelAdapter<String>(context, cities)
        if(!cityScrolled){
            id_city.setCurrentItem(lastCity)
        }
        id_city.setVisibleItems(visibleItemCount)


    }

    fun setDistrictScrolled(districtScrolled: Boolean) {
        this.districtScrolled = districtScrolled
    }

    // Fills the secondary district wheel
    fun setDistricts2(districts: Array<String>) {
        id_district1.visibility=View.VISIBLE
        id_district1.viewAdapter=ArrayWheelAdapter<String>(context, districts)
        // Starts on row index 4 regardless of remembered positions or flags.
        id_district1.setCurrentItem(4)
    }

    fun isProvinceScrolled(): Boolean {
        return provinceScrolled
    }

    override fun dismiss() {
        super.dismiss()
    }

    fun isCityScrolled(): Boolean {
        return cityScrolled
    }

    fun isDistrictScrolled(): Boolean {
        return districtScrolled
    }

    // Returns the index last recorded by onChanged, or 0 if that wheel has not been reported.
    fun getProvinceIndex(): Int {
        return provinceIndex
    }

    fun getCityIndex(): Int {
        return cityIndex
    }

    fun getDistrictIndex(): Int {
        return districtIndex
    }


}
