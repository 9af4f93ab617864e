/*
 * Shows a full-screen, swipeable gallery of pictures passed in the launching intent, either as a
 * list of Banners under "data" or as a list of URL strings under "array". initView reads the
 * optional start index "position" and turns the extras into a URL list. It hands that list to
 * loadPictures, which installs a fragment-per-picture pager adapter and a scroll listener that
 * rewrites the "n/total" counter. The counter is first set in initView and then kept current by
 * scrolling, and the pager is moved to the start index last.
 */
package com.quaronor.rancher.activity

import android.support.v4.app.Fragment
import android.support.v4.app.FragmentManager
import android.support.v4.app.FragmentStatePagerAdapter
import android.support.v4.view.ViewPager
import com.quaronor.rancher.R
import com.quaronor.rancher.bean.Banners
import com.quaronor.rancher.fragment.PictureSlideFragment
import kotlinx.android.synthetic.main.activity_large_pic.*
import unnamed.BaseActivity

class LargePicActivity : BaseActivity() {

    /**
     * Start index taken from the "position" extra; it stays 0 when the extra is absent.
     */
    private var position = 0
    /**
     * Assigned only when the "data" extra exists; reading it otherwise throws because it is
     * lateinit.
     */
    lateinit var banners: ArrayList<Banners>
    lateinit var pictureUrls: ArrayList<String>

    /**
     * Index i builds a PictureSlideFragment for pictures[i], and getCount() returns the list size.
     */
    private class PictureAdapter(fm: FragmentManager, private val pictures: ArrayList<String>) : FragmentStatePagerAdapter(fm) {

        override fun getItem(i: Int): Fragment {
            return PictureSlideFragment.newInstance(pictures[i])
        }

        override fun getCount(): Int = pictures.size
    }

    fun loadPictures(list: ArrayList<String>) {
        largePic_banner.adapter = PictureAdapter(supportFragmentManager, list)
        largePic_banner.addOnPageChangeListener(object : ViewPager.OnPageChangeListener{
            override fun onPageScrollStateChanged(value: Int) {

            }

            override fun onPageScrolled(position: Int, offset: Float, offsetPixels: Int) {
                // While scrolling, position is the first page being displayed, so the first of 4
                // pages reads "1/4".
                tv_amount.text = "${position+1}/${list.size}"
            }

            override fun onPageSelected(value: Int) {

            }

        })
    }

    override fun getLayoutId(): Int = R.layout.activity_large_pic

    override fun initView() {
        super.initView()
        if (intent.hasExtra("position")){
            position = intent.getIntExtra("position",0)
        }
        if (intent.hasExtra("data")){
            banners = intent.getSerializableExtra("data") as ArrayList<Banners>
            if (banners.size>0) {
                pictureUrls = ArrayList<String>()
                for (banner in banners){
                    // The !! throws if any banner has a null pictureUrl.
                    pictureUrls.add(banner.pictureUrl!!)
                }
                loadPictures(pictureUrls)
            }
            // Before any scroll callback, index 0 shows "1/n" while any other index is shown as
            // given, so index 3 of 5 reads "3/5".
            tv_amount.text = if (position == 0) "1/${banners.size}" else "$position/${banners.size}"
        }
        if (intent.hasExtra("array")){
            val array = intent.getSerializableExtra("array") as ArrayList<String>
            if (array.size>0) {
                loadPictures(array)
                tv_amount.text = if (position == 0) "1/${array.size}" else "$position/${array.size}"
            }
        }
        // 设置页面图片
        largePic_banner.setCurrentItem(position, true)
        iv_finish.setOnClickListener {
            finish()
        }
    }
}
