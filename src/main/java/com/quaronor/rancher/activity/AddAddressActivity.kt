/*
 * Lets the user create or edit a shipping address: a UserAddress in the "data" extra prefills the
 * form and the stored ids, then the province/city/district tree is fetched and walked to rebuild
 * the location text and the wheel positions. Tapping the location field opens an AddressDialog
 * seeded with provinceIndex, cityIndex and areaIndex, and its finish callback rewrites provinceId,
 * cityId, areaId and the location text. Saving checks three fields, posts the form with those ids,
 * and on success posts on EventBus either the returned address or a refresh tag, depending on
 * shopTag. The picker opens only after loadProvinces has filled provinces.
 */
package com.quaronor.rancher.activity

import android.content.Intent
import android.text.Editable
import android.view.View
import com.quaronor.rancher.R
import com.quaronor.rancher.activity.login.PwdLoginActivity
import com.quaronor.rancher.bean.City
import com.quaronor.rancher.bean.Province
import com.quaronor.rancher.bean.UserAddress
import com.quaronor.rancher.http.api.HttpUtil
import com.quaronor.rancher.utils.SimpleObserver
import com.quaronor.rancher.utils.ToastUtil
import kotlinx.android.synthetic.main.activity_add_address.*
import org.greenrobot.eventbus.EventBus
import unnamed.AddressDialog
import unnamed.BaseEventActivity
import unnamed.FinishListener
import unnamed.FinishSelectListener

class AddAddressActivity : BaseEventActivity() {

    /**
     * Set only when the intent carries "data"; the other paths never read it.
     */
    lateinit var userAddress: UserAddress
    /**
     * Wheel positions given to the dialog; they stay 0 for a new address or when a stored id is
     * not found in the tree.
     */
    var provinceIndex = 0
    var cityIndex = 0
    var areaIndex = 0
    /**
     * Empty for a new address and sent as the "id" parameter either way.
     */
    private var addressId = ""
    /**
     * The ids are kept as strings because they are compared with id.toString() and put straight
     * into the request params.
     */
    var provinceId = ""
    var cityId = ""
    var cityName = ""
    var areaId = ""
    var areaName = ""
    /**
     * Compared with the literal "shop_tag" in saveAddress to choose what is posted on EventBus.
     */
    var shopTag = ""
        private set
    /**
     * Each province holds its cities in citys, and each city holds its districts in its own citys
     * list; empty until loadProvinces reaches onNext.
     */
    var provinces = ArrayList<Province>()
    /**
     * One blank entry given to a wheel whose level has no data.
     */
    private var placeholderItems = arrayOf("")

    override fun getLayoutId() = R.layout.activity_add_address

    /**
     * Left empty, so refresh events do nothing on this screen.
     */
    override fun onRefresh(str: String) {

    }

    override fun initView() {
        super.initView()
        tv_title.text = "添加收货地址"
        tv_right.text = "保存"
        tv_right.visibility = View.VISIBLE
        if (intent.hasExtra("data")) {
            // Name, phone and detail must be non-null here, while address is optional.
            userAddress = intent.getSerializableExtra("data") as UserAddress
            addressId = userAddress.id.toString()
            // Only ids are kept at this point; loadProvinces later turns them into wheel indices
            // and location text.
            provinceId = userAddress.pId.toString()
            areaId = userAddress.aId.toString()
            cityId = userAddress.cId.toString()
            et_user_name.setText(Editable.Factory.getInstance().newEditable(userAddress.name!!))
            et_tel.setText(Editable.Factory.getInstance().newEditable(userAddress.phone!!))
            if (userAddress.address != null) et_location.setText(Editable.Factory.getInstance().newEditable(userAddress.address!!))
            et_addr.setText(Editable.Factory.getInstance().newEditable(userAddress.detail!!))
            // reserve 1 is the default address; the box keeps it so that saving sends it again.
            iv_update_default_addre.isChecked = userAddress.reserve == 1
            // The background is set by hand because the change listener is attached only further
            // down, so setting isChecked above does not trigger it.
            if (userAddress.reserve == 1) iv_update_default_addre.setBackgroundResource(R.mipmap.choose_regtangle)
        }
        if (intent.hasExtra("shop_tag")) {
            this.shopTag = intent.getStringExtra("shop_tag")
        }
        back.setOnClickListener { finish() }
        tv_right.setOnClickListener { saveAddress() }
        et_location.setOnClickListener {
            // provinces stays empty until the area request succeeds, so until then a tap only
            // shows a toast.
            if (provinces.isNullOrEmpty() || provinces.size <= 0) {
                ToastUtil.showToast(this, "暂无地址")
            } else {
                showAreaPicker()
            }
        }
        iv_update_default_addre.setOnCheckedChangeListener { _, isChecked ->
            iv_update_default_addre.setBackgroundResource(
                if (isChecked) R.mipmap.choose_regtangle
                else R.mipmap.unchoose_regtangle
            )
        }
    }

    private fun saveAddress() {
        // Checks run in this order and stop at the first empty field; only emptiness is checked,
        // not format.
        if (0 == et_user_name.text.toString().length) {
            ToastUtil.showToast(this, "请输入收货人")
            return
        }
        if (0 == et_tel.text.toString().length) {
            ToastUtil.showToast(this, "请输入联系电话")
            return
        }
        if (0 == et_addr.text.toString().length) {
            ToastUtil.showToast(this, "请输入详细地址")
            return
        }
        val params = HashMap<String, String>()
        params["name"] = et_user_name.text.toString()
        params["phone"] = et_tel.text.toString()
        params["detail"] = et_addr.text.toString()
        // Postcode is always sent empty; for a new address with no picker choice the area ids are
        // sent as empty strings too.
        params["postcode"] = ""
        params["areaId"] = areaId
        params["id"] = addressId
        params["provinceId"] = provinceId
        params["cityId"] = cityId
        // The checkbox becomes "1" or "0", the same values read from reserve when prefilling.
        params["reserve"] = if (iv_update_default_addre.isChecked) "1" else "0"
        showLoadingDialog("")

        HttpUtil.postData("user/newAddress", params, UserAddress::class.java).subscribe(object :
            SimpleObserver<UserAddress>() {
            override fun onFinish() {
                super.onFinish()
                dismissLoadingDialog()
                startActivity(Intent(this@AddAddressActivity, PwdLoginActivity::class.java))
            }

            // The screen closes before posting, so the event reaches other subscribers; the shop
            // path gets the saved UserAddress itself, every other path only the refresh tag.
            override fun onNext(data: UserAddress) {
                dismissLoadingDialog()
                finish()
                if ("shop_tag" == shopTag) {
                    EventBus.getDefault().post(data)
                } else {
                    EventBus.getDefault().post(BaseEventActivity.refreshTag)
                }
            }

            override fun onError(e: Throwable) {
                dismissLoadingDialog()
                // The error text is the exception message, which shows as "null" when the message
                // is missing.
                ToastUtil.showToast(this@AddAddressActivity, e.message.toString())
            }
        })
    }

    /**
     * Names keep list order, so wheel position i maps back to list[i]; a null or empty list gives
     * an empty array, and every slot is written because the loop runs list.size times.
     */
    private fun getProvinceNames(list: ArrayList<Province>?): Array<String> {
        var index = 0
        return if (list.isNullOrEmpty() || list.size <= 0) {
            arrayOf()
        } else {
            val names = arrayOfNulls<String>(list.size)
            for (province in list) {
                names[index++] = province.name
            }
            names.requireNoNulls()
        }
    }

    /**
     * Used for both cities and districts, since districts are City items stored in each city's
     * citys list.
     */
    private fun getCityNames(list: ArrayList<City>?): Array<String> {
        var index = 0
        return if (list.isNullOrEmpty() || list.size <= 0) {
            arrayOf()
        } else {
            val names = arrayOfNulls<String>(list.size);
            for (city in list) {
                names[index++] = city.name
            }
            names.requireNoNulls()
        }
    }

    override fun initListeners() {
        super.initListeners()
        loadProvinces()
    }

    private fun loadProvinces() {
        val params: MutableMap<String, String> = HashMap()
        HttpUtil.getListData("user/getAreaAll", params, Province::class.java)
            .subscribe(object : SimpleObserver<List<Province>>(){
                override fun onFinish() {
                    super.onFinish()
                    startActivity(Intent(this@AddAddressActivity, PwdLoginActivity::class.java))
                }

                override fun onError(e: Throwable) {
                    ToastUtil.showToast(this@AddAddressActivity, e.message.toString())
                }

                override fun onNext(data: List<Province>) {
                    // The cast works only when the returned list is an ArrayList.
                    provinces = data as ArrayList<Province>
                    var address: String = ""
                    // Rebuild the location text and wheel positions from the stored ids
                    if (!provinces.isNullOrEmpty() && provinces.size > 0) {
                        // size, citySize and areaSize count positions as the loops go, so a match
                        // records its index; for example, if the third province matches
                        // provinceId, provinceIndex becomes 2.
                        var size = 0
                        for (province in provinces) {
                            if (province.id.toString() == provinceId) {
                                address = province.name
                                if (provinceId == province.id.toString()) provinceIndex =
                                    size
                                var citySize = 0
                                if (!province.citys.isNullOrEmpty() && province.citys.size > 0) {
                                    for (city in province.citys!!) {
                                        if (city.id.toString() == cityId) {
                                            // Names are appended with no separator, giving
                                            // province, city and district joined together.
                                            address += city.name
                                            if (cityId == city.id.toString()) cityIndex =
                                                citySize
                                            var areaSize = 0
                                            for (area in city.citys) {
                                                if (area.id.toString() == areaId) {
                                                    address += area.name
                                                    if (areaId == area.id.toString()) areaIndex =
                                                        areaSize
                                                }
                                                areaSize++
                                            }
                                        }
                                        citySize++
                                    }
                                }
                            }
                            size++
                        }
                    }
                    // When no id matches, as for a new address, address stays empty and the field
                    // is cleared.
                    et_location.text = address
                }
            })
    }

    private fun showAreaPicker() {
        // A new dialog is built on every tap, so its wheels are refilled from provinces each time.
        val dialog: AddressDialog = AddressDialog(this)
        dialog.finishSelectListener = object : FinishSelectListener {
            override fun onFinishSelect(
                provincePosition: Int,
                cityPosition: Int,
                districtPosition: Int
            ) {
                // Called with the current wheel positions; the city wheel is refilled for the
                // chosen province, and the district wheel for the chosen city below.
                dialog.setCities(getCityNames(provinces[provincePosition].citys))
                // When the dialog reports a wheel as scrolled, that wheel's stored last position
                // is reset to 0.
                if (dialog.isProvinceScrolled()) {
                    AddressDialog.setLastProvince(0)
                }
                if (dialog.isCityScrolled()) {
                    AddressDialog.setLastCity(0)
                }
                if (dialog.isDistrictScrolled()) {
                    AddressDialog.setLastDistrict(0)
                }
                // A city position past the end of the city list gives an empty district wheel
                // instead of an index error.
                if (provinces.size > provincePosition) {
                    val cityList = provinces[provincePosition].citys
                    if (cityList != null && cityList.size > cityPosition) {
                        dialog.setDistricts(getCityNames(cityList[cityPosition].citys), false)
                    } else {
                        dialog.setDistricts(arrayOf(), false)
                    }
                }
            }
        }
        dialog.finishListener = object : FinishListener {
            override fun onFinish(provincePosition: Int, cityPosition: Int, districtPosition: Int) {
                // Positions map back to ids through the same provinces order used to build the
                // wheel names.
                provinceId = provinces[provincePosition].id.toString()
                val cityList = provinces[provincePosition].citys
                if (cityList != null && cityList.size > cityPosition) {
                    cityId = cityList[cityPosition].id.toString()
                    cityName = cityList[cityPosition].name
                    val areaList = cityList[cityPosition].citys
                    // With no district at districtPosition, areaId and areaName are sent as empty strings.
                    if (areaList != null && areaList.size > districtPosition) {
                        areaId = areaList[districtPosition].id.toString()
                        areaName = areaList[districtPosition].name
                    } else {
                        areaId = ""
                        areaName = ""
                    }
                } else {
                    cityId = ""
                    cityName = ""
                    areaId = ""
                    areaName = ""
                }
                // For example, province "A" and city "B" with no district give "AB".
                et_location.text = provinces[provincePosition].name + cityName + areaName
            }
        }
        // The indices come from loadProvinces, or stay 0 for a new address.
        AddressDialog.setLastProvince(provinceIndex)
        AddressDialog.setLastCity(cityIndex)
        AddressDialog.setLastDistrict(areaIndex)
        // Clears the scrolled flags so the reset checks in onFinishSelect keep the positions seeded
        // above until the user actually moves a wheel.
        dialog.setDistrictScrolled(false)
        dialog.setProvinceScrolled(false)
        dialog.setCityScrolled(false)
        // Wheels are filled in order: provinces, then the cities of provinceIndex, then the
        // districts of cityIndex, and each level falls back to placeholderItems when its list is
        // missing or the index is out of range.
        dialog.setProvinces(getProvinceNames(provinces))
        if (provinceIndex >= provinces.size || provinces[provinceIndex].citys == null) {
            dialog.setCities(placeholderItems)
            dialog.setDistricts(placeholderItems, true)
            dialog.setDistricts2(placeholderItems)
        } else {
            val cityList = provinces[provinceIndex].citys
            if (cityList != null) {
                dialog.setCities(getCityNames(cityList))
                val areaList = if (cityIndex < cityList.size) cityList[cityIndex].citys else null
                // For example, cityIndex 3 with only two cities, or a city with no districts,
                // shows the placeholder instead.
                if (cityIndex >= cityList.size || areaList == null || areaList.size <= 0) {
                    dialog.setDistricts(placeholderItems, true)
                    dialog.setDistricts2(placeholderItems)
                } else {
                    dialog.setDistricts(getCityNames(areaList), true)
                    dialog.setDistricts2(getCityNames(areaList))
                }
            } else {
                dialog.setDistricts(placeholderItems, true)
                dialog.setDistricts2(placeholderItems)
            }
        }
        dialog.show()
    }
}
