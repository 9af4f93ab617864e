/*
 * Runs the account settings screen: it fetches the user's settings rows from the server on every
 * resume, on the refresh event and on the nickname event, and routes row taps to the matching
 * setup screens. Tapping the avatar area opens a chooser. Its album or camera branch first
 * requests permissions, then starts an activity for result under its own request code.
 * onActivityResult turns the returned image into a rounded, compressed bitmap on a worker thread,
 * hands it to the main-thread handler for display and uploads it as a multipart form. logout()
 * calls the logout endpoint, clears the stored account and token, and after one second broadcasts
 * the unsubscribe tag over EventBus, which also finishes this screen.
 */
package com.quaronor.rancher.activity

import android.Manifest
import android.annotation.SuppressLint
import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.os.Handler
import android.os.Message
import android.provider.MediaStore
import android.support.v4.content.FileProvider
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.View
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView

import com.quaronor.rancher.R
import com.quaronor.rancher.activity.login.LoginPwdSettingActivity
import com.quaronor.rancher.activity.login.PwdLoginActivity
import com.quaronor.rancher.adapter.AccountAdapter
import com.quaronor.rancher.bean.BaseBean
import com.quaronor.rancher.bean.CommonBean
import com.quaronor.rancher.bean.PageData.AccountCentralList
import com.quaronor.rancher.bean.PageData.Bean
import com.quaronor.rancher.http.api.HttpUtil
import com.quaronor.rancher.utils.AppInfo
import com.quaronor.rancher.utils.BitmapUtils
import com.quaronor.rancher.utils.GlideHelper
import com.quaronor.rancher.utils.ImagePicker
import com.quaronor.rancher.utils.SimpleObserver
import com.quaronor.rancher.utils.AppPrefs
import com.quaronor.rancher.utils.ToastUtil
import com.quaronor.rancher.widget.CustomRoundAngleImageView

import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.HashMap

import okhttp3.MediaType
import okhttp3.MultipartBody
import okhttp3.RequestBody

import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode


import unnamed.BaseActivity
import unnamed.BaseEventActivity
import unnamed.InterstitialManager
import unnamed.NickNameDialog
import unnamed.PicChooseDialog
import unnamed.PromptDialog

/**
 * Acts as its own click listener for the back, logout, avatar and unsubscribe views registered in
 * initView.
 */
class AccountCentralActivity : BaseEventActivity(), View.OnClickListener {

    override fun onRefresh(type: String) {
        // Both the logout and login-fail tags close this screen. The refresh tag reloads the account
        // list instead.
        if (type == BaseEventActivity.finishTag || type == BaseEventActivity.exitTag) {
            finish()
        } else if (type == BaseEventActivity.refreshTag) {
            loadAccountData()
        }
    }

    /**
     * Holds the request code of whichever picker branch, gallery or camera, last asked for
     * permissions, and is passed to requestPermissions.
     */
    private var permissionRequestCode = 0
    /**
     * Rebuilt on every tap of the avatar area; both permission callbacks dismiss it, so they rely
     * on that tap having assigned it.
     */
    lateinit var photoDialog: PicChooseDialog
    /**
     * Built once when the activity instance is created, so its timestamped name is fixed and every
     * camera capture in that instance writes to the same file at the external storage root.
     */
    private var inputFile = File(Environment.getExternalStorageDirectory(), createImageFileName())
    /**
     * Target path handed to ImagePicker for the gallery branch; each grant makes a fresh
     * timestamped name.
     */
    var avatarPath = ""

    /**
     * Finishes when the unsubscribe tag arrives; logout() posts that same tag, so this screen also
     * closes after its own logout.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun eventCall(event: String) {
        if (event == BaseEventActivity.unsubscribeTag) {
            finish()
        }
    }

    /**
     * Written by the worker threads in onActivityResult and read on the main thread by the handler
     * when it sets the avatar view; set to null before each new image is built.
     */
    var avatarBitmap: Bitmap? = null

    /**
     * Sends the avatar file as a multipart upload. The image part is named file and typed
     * image/png, and the stored token and the app version name go as text/plain parts. The token
     * is read at call time. The loading dialog opened in onActivityResult is dismissed on both
     * success and error.
     */
    private fun uploadAvatar(path: String) {
        val requestBodyMap: MutableMap<String, RequestBody> = HashMap()
        val file = File(path)
        val token = RequestBody.create(MediaType.parse("text/plain"), AppPrefs.getInstance().getString(AppPrefs.keyUserToken))
        val version = RequestBody.create(MediaType.parse("text/plain"), AppInfo.getVersionName())
        val image = RequestBody.create(MediaType.parse("image/png"), file)
        val fileBody = MultipartBody.Part.createFormData("file", file.name, image)
        requestBodyMap["token"] = token
        requestBodyMap["appVersion"] = version
        HttpUtil.postDataFile("user/edit/avatar", fileBody, requestBodyMap, BaseBean::class.java).subscribe(object : SimpleObserver<BaseBean>() {
            override fun onNext(baseBean: BaseBean) {
                dismissLoadingDialog()
                ToastUtil.showToast(this@AccountCentralActivity, "上传成功！")
            }

            override fun onError(e: Throwable) {
                dismissLoadingDialog()
                ToastUtil.showToast(this@AccountCentralActivity, e.message)
            }
        })
    }

    /**
     * Made with the no-argument Handler constructor while the activity is being set up, so it is
     * bound to the main looper; the worker threads use it to get the bitmap onto the view, since
     * views may only be touched on the main thread.
     */
    val handler: Handler = object : Handler() {
        override fun handleMessage(msg: Message?) {
            super.handleMessage(msg)
            // Only the avatar message code updates the view; any other message is ignored.
            if (msg!!.what == avatarMessageWhat) {
                findViewById<CustomRoundAngleImageView>(R.id.iv_img).setImageBitmap(avatarBitmap)
            }
        }
    }

    /**
     * Holds the settings rows; loadAccountData replaces its contents and initView attaches it to
     * the list and the row click handler.
     */
    val adapter = AccountAdapter(R.layout.item_list_layout)


    /**
     * Fetches the settings page with an empty parameter map. On success it clears the old rows
     * before adding the returned icons, so repeated calls from onResume and the events do not pile
     * up rows. It also sets the avatar area visible and shows the current user name.
     */
    private fun loadAccountData() {
        HttpUtil.getData("user/set", HashMap(), AccountCentralList::class.java)
                .subscribe(object : SimpleObserver<AccountCentralList>() {
                    override fun onNext(data: AccountCentralList) {
                        adapter.data.clear()
                        findViewById<LinearLayout>(R.id.ll_picture).visibility = View.VISIBLE
                        adapter.addData(data.icons)
                        findViewById<TextView>(R.id.tv_account).text = data.currentUser
                    }

                    override fun onError(e: Throwable) {
                        ToastUtil.showToast(this@AccountCentralActivity, e.message)
                    }

                    override fun onFinish() {
                        super.onFinish()
                        startActivity(Intent(this@AccountCentralActivity, PwdLoginActivity::class.java))
                    }
                })
    }

    /**
     * Request codes that onActivityResult compares requestCode against to pick how the image is
     * decoded.
     */
    private val cameraRequestCode = 110
    private val imagePickRequestCode = 111
    private val galleryRequestCode = 112

    /**
     * Path of the camera output file, copied from inputFile when the camera starts and read back
     * through getImagePath in the result handler.
     */
    private var imagePath = ""
    private var tempPath = ""
    /**
     * Message code that the handler checks before it updates the avatar view.
     */
    private val avatarMessageWhat = 113

    /**
     * Builds IMG_, then the date as yyyyMMdd, an underscore, the time as HHmmss, and .png. Two
     * calls within the same second give the same name. The formatter uses the default locale.
     */
    private fun createImageFileName(): String {
        val currentTime = System.currentTimeMillis()
        val date = Date(currentTime)
        val sdf = SimpleDateFormat("'IMG'_yyyyMMdd_HHmmss")
        val timeStamp = sdf.format(date)
        return "$timeStamp.png"
    }

    /**
     * Starts the system camera to write its picture into inputFile; both branches use
     * cameraRequestCode as the result code.
     */
    private fun startCamera() {
        try {
            imagePath = inputFile.path
            val intent: Intent
            var type = cameraRequestCode
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                intent = Intent(MediaStore.ACTION_IMAGE_CAPTURE)
                val contentUri = FileProvider.getUriForFile(this@AccountCentralActivity, packageName + ".fileprovider", inputFile)
                intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                intent.putExtra(MediaStore.EXTRA_OUTPUT, contentUri)
                type = cameraRequestCode
            } else {
                intent = Intent(MediaStore.ACTION_IMAGE_CAPTURE)
                intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(inputFile))
                intent.putExtra(MediaStore.EXTRA_VIDEO_QUALITY, 1)
                type = cameraRequestCode
            }

            //在startActivityForResult()返回时,返回到自己的Activity中,并且在onActivityResult()中返回图片
            startActivityForResult(intent, type)
        } catch (e: Exception) {
            // Any exception from building or launching the intent is shown as a toast rather than
            // propagated.
            ToastUtil.showToast(this, e.toString())
        }
    }

    override fun getLayoutId(): Int {
        return R.layout.activity_account_central
    }


    /**
     * Lets the worker thread in onActivityResult read the camera path set by startCamera.
     */
    fun getImagePath(): String {
        return imagePath
    }

    /**
     * Wires the title, click targets and list. Row taps dispatch on the row's key, and a key with
     * no branch does nothing.
     */
    override fun initView() {
        super.initView()
        findViewById<TextView>(R.id.tv_title).text = "账户中心"
        findViewById<LinearLayout>(R.id.back).setOnClickListener(this)
        findViewById<TextView>(R.id.login_out).setOnClickListener(this)
        findViewById<LinearLayout>(R.id.ll_picture).setOnClickListener(this)
        // The ?. skips the listener when the layout has no unsubscribe row.
        findViewById<RelativeLayout>(R.id.rl_unsubscribe)?.setOnClickListener(this)
        findViewById<RecyclerView>(R.id.rv_list_account).layoutManager = LinearLayoutManager(this)
        findViewById<RecyclerView>(R.id.rv_list_account).adapter = adapter

        adapter.setOnItemClickListener { adapter, _, position ->
            val listData = adapter.getItem(position) as Bean
            when (listData.key) {
                "myNickName" -> {
                    NickNameDialog(this).show()
                }
                "myRealName" -> {
                    // Opens verification only when the subtitle contains 未认证; otherwise the tap
                    // does nothing. A row with a null subtitle throws at the !!.
                    if (listData.subtitle!!.contains("未认证")) {
                        startActivity(Intent(this, RealNameAuthenActivity::class.java))
                    }
                }
                "myBankList" -> {
                    // A subtitle containing 未绑卡 opens card binding with bindTag true; any other
                    // subtitle opens the bank list.
                    if (listData.subtitle!!.contains("未绑卡")) {
                        val intent = Intent(this, BindCardActivity::class.java)
                        intent.putExtra("bindTag", true)
                        startActivity(intent)
                    } else {
                        startActivity(Intent(this, MyBankActivity::class.java))
                    }
                }
                "myResetLoginPassword" -> {
                    startActivity(Intent(this, LoginPwdSettingActivity::class.java))
                }
                "myResetWithdrawalPassword" -> {
                }
            }
        }
        // When the screen is started with a url extra, that image is loaded into the avatar view.
        if (intent.hasExtra("url")) {
            GlideHelper.loadFragmentImage(this, findViewById(R.id.iv_img), intent.getStringExtra("url"));
        }
    }


    /**
     * Only RESULT_OK results are handled, so a cancelled capture or pick leaves the avatar as it
     * was. Each branch decodes on a new thread so the bitmap work stays off the main thread.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (resultCode == Activity.RESULT_OK) {
            if (cameraRequestCode == requestCode) {
                showLoadingDialog("")
                Thread(object : Runnable {
                    override fun run() {
                        // Camera order: sample-decode the file, compress under the 3MB limit,
                        // round the corners, show, then save a temp copy and upload it.
                        val src = BitmapUtils.decodeSampled(getImagePath())
                        avatarBitmap = null
                        val image = BitmapUtils.compressUnder3MB(src)
                        // 圆角
                        avatarBitmap = BitmapUtils.roundBitmap(image)
                        handler.sendEmptyMessage(avatarMessageWhat)
                        val path = BitmapUtils.saveToTempFile(avatarBitmap)
                        uploadAvatar(path)
                    }
                }).start()

            }
            // The gallery branch reads the pick through the content resolver, rounds before
            // compressing under the 2MB limit, and saves before showing. data!! throws if the
            // result carries no Intent.
            if (galleryRequestCode == requestCode) {
                showLoadingDialog("")
                Thread(object : Runnable {
                    override fun run() {
                        val bitmap = MediaStore.Images.Media.getBitmap(contentResolver, data!!.data)
                        val bm = BitmapUtils.roundBitmap(bitmap)
                        avatarBitmap = null
                        val image = BitmapUtils.compressUnder2MB(bm!!)
                        avatarBitmap = image
                        val path = BitmapUtils.saveToTempFile(avatarBitmap)
                        handler.sendEmptyMessage(avatarMessageWhat)
                        uploadAvatar(path)
                    }
                }).start()

            }
        }
    }

    override fun onClick(v: View?) {
        when (v?.id) {
            R.id.back -> finish()
            R.id.ll_picture -> {
                // The album branch requests the two storage permissions, and the camera branch
                // adds CAMERA. Only onGranted dismisses the chooser and starts the picker or
                // camera; onDenied does nothing beyond the base call.
                photoDialog = PicChooseDialog(this)
                        .setAlbumCallBack(object : PicChooseDialog.AlbumCallBack {
                            override fun onSelected() {
                                permissionRequestCode = galleryRequestCode
                                val permissionList = arrayOf(
                                        Manifest.permission.WRITE_EXTERNAL_STORAGE,
                                        Manifest.permission.READ_EXTERNAL_STORAGE)
                                requestPermissions(permissionRequestCode,
                                        permissionList,
                                        object : BaseActivity.PermissionCallback {
                                            override fun onGranted() {
                                                super.onGranted()
                                                photoDialog.dismiss()
                                                avatarPath = File(Environment.getExternalStorageDirectory(),
                                                        createImageFileName()).path
                                                ImagePicker.pickImage(this@AccountCentralActivity, galleryRequestCode, avatarPath)
                                            }

                                            override fun onDenied() {
                                                super.onDenied()
                                            }
                                        })
                            }
                        }).setCameraCallBack(object : PicChooseDialog.CameraCallBack {
                            override fun onSelected() {
                                permissionRequestCode = cameraRequestCode
                                val permissionList = arrayOf(Manifest.permission.CAMERA,
                                        Manifest.permission.WRITE_EXTERNAL_STORAGE,
                                        Manifest.permission.READ_EXTERNAL_STORAGE)
                                requestPermissions(permissionRequestCode,
                                        permissionList,
                                        object : BaseActivity.PermissionCallback {
                                            override fun onGranted() {
                                                super.onGranted()
                                                photoDialog.dismiss()
                                                startCamera()
                                            }

                                            override fun onDenied() {
                                                super.onDenied()
                                            }
                                        })
                            }

                        })
                photoDialog.show()
            }
            R.id.login_out -> {
                // Builds a prompt whose yes button dismisses it and calls logout, while its no
                // button only dismisses it.
                logoutDialog = PromptDialog(this)
                        .setContent("确认退出？")
                        .setRightButton("是", object : PromptDialog.ClickListener {
                            override fun onClick() {
                                logoutDialog.dismiss()
                                logout()
                            }

                        })
                        .setLeftButton("否", object : PromptDialog.ClickListener {
                            override fun onClick() {
                                logoutDialog.dismiss()
                            }

                        })
            }
            R.id.rl_unsubscribe -> {
                startActivity(Intent(this, UnSubscribeActivity::class.java))
            }
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        EventBus.getDefault().unregister(this)
    }

    /**
     * Reloads on every resume, so returning from the nickname, verification, bank or password
     * screens shows fresh rows.
     */
    override fun onResume() {
        super.onResume()
        loadAccountData()
    }

    /**
     * Reloads the list only for a non-null CommonBean whose code is the string 1; a null bean or
     * any other code is ignored.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    @SuppressLint("SetTextI18n")
    fun setNickNameCallBack(bean: CommonBean?) {
        if (bean != null) {
            if (bean.code == "1") {
                loadAccountData()
            }
        }

    }


    /**
     * Posts the stored token and version to the logout endpoint. On success the stored account and
     * token become empty strings, and the interstitial is shown. After a 1000 ms delay on the main
     * handler, the unsubscribe tag is broadcast and the screen finishes. On error only a toast
     * appears, and the stored credentials stay.
     */
    fun logout() {
        val map: MutableMap<String, String> = HashMap()
        val version = AppInfo.getVersionName()
        map["appVersion"] = version
        val token = AppPrefs.getInstance().getString(AppPrefs.keyUserToken)
        map["token"] = token
        HttpUtil.postData("user/logout", map, BaseBean::class.java).subscribe(object : SimpleObserver<BaseBean>() {
            override fun onNext(t: BaseBean) {
                ToastUtil.showToast(this@AccountCentralActivity, "退出成功！")
                AppPrefs.getInstance().putString(AppPrefs.keyUserAccount, "")
                AppPrefs.getInstance().putString(AppPrefs.keyUserToken, "")
                InterstitialManager.showInterstitial(this@AccountCentralActivity,"1")
                handler.postDelayed(object : Runnable {
                    override fun run() {
                        EventBus.getDefault().post(BaseEventActivity.unsubscribeTag)
                        finish()
                    }
                }, 1000)
            }

            override fun onError(e: Throwable) {
                ToastUtil.showToast(this@AccountCentralActivity, e.message)
            }
        })
    }

    /**
     * Assigned on each logout tap in onClick; both button listeners dismiss this same instance.
     */
    lateinit var logoutDialog: PromptDialog
}
