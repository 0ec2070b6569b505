/*
 * Holds the user's ID-photo choices (spec, background colour, clothing, beauty levels and an
 * optional uploaded photo) as LiveData that screens in the same activity share, and turns them
 * into one request in makePhoto. makePhoto reads the current values, builds a string-keyed map and
 * sends it asynchronously. A reply with code 200 fills workId and workData. Any other reply posts
 * an alert, and a network failure posts a toast. The loading flag is cleared only on those two
 * failure paths.
 */
package cn.jalvirel.zjz.ui.stack.work

import android.util.Log
import androidx.lifecycle.MutableLiveData
import cn.jalvirel.zjz.MyApplication
import cn.jalvirel.zjz.data.WorkConfigProvider
import cn.jalvirel.zjz.model.BeautyItem
import cn.jalvirel.zjz.model.BgcolorItem
import cn.jalvirel.zjz.model.ClothItem
import cn.jalvirel.zjz.model.SpecItem
import cn.jalvirel.zjz.network.RpcResp
import cn.jalvirel.zjz.network.ZjzHttpApi
import cn.jalvirel.zjz.network.ZjzNetworkClient
import cn.jalvirel.zjz.ui.stack.StackViewModel
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class WorkshopViewModel : StackViewModel() {
    val TAG = "javaClass"

    val spec: MutableLiveData<SpecItem> = MutableLiveData()
    val bgcolor : MutableLiveData<BgcolorItem> = MutableLiveData()
    val cloth: MutableLiveData<ClothItem> = MutableLiveData()
    val beauty: MutableLiveData<BeautyItem> = MutableLiveData()

    /**
     * The first element is sent as uploaded_photo_key and the second as uploaded_photo_url.
     */
    val uploadedPhoto: MutableLiveData<Pair<String, String>> = MutableLiveData()

    val workId: MutableLiveData<String> = MutableLiveData()
    val workData: MutableLiveData<WorkData> = MutableLiveData()

    /**
     * The all-zero default keeps beauty non-null from the start, which the beauty fragment's `!!`
     * calls depend on.
     */
    init {
        setBeauty(BeautyItem(0.0f, 0.0f, 0.0f))
    }

    fun setSpec(spec: SpecItem) {
        this.spec.value = spec
    }

    fun specValue(): SpecItem? {
        return spec.value
    }

    fun setBgcolor(item: BgcolorItem) {
        this.bgcolor.value = item
    }

    fun bgcolorValue(): BgcolorItem? {
        return bgcolor.value
    }

    fun setCloth(c: ClothItem) {
        this.cloth.value = c
    }

    fun clothValue(): ClothItem? {
        return cloth.value
    }

    fun setBeauty(item: BeautyItem) {
        this.beauty.value = item
    }

    fun beautyValue(): BeautyItem? {
        return beauty.value
    }

    fun makePhoto() {
        // Stops a second request from starting while one is already in flight.
        if (this.loading.value == true) return

        val specVal = specValue()
        val bgcolorVal = bgcolorValue()
        // Without both a spec and a background colour, nothing is sent and no message is shown.
        // The colours actually sent come from WorkConfigProvider, not from the selected item.
        if (specVal != null && bgcolorVal != null) {
            this.loading.value = true
            val httpApi = ZjzNetworkClient.instance(MyApplication.context)
                .create(ZjzHttpApi::class.java)

            val requestBody: MutableMap<String, Any> = HashMap()
            requestBody["specKey"] = specValue()?.key!!

            // If spec_id is null, the first entry of spec_ids is used. If both are null, the `!!`
            // throws.
            requestBody["specId"] = specValue()?.spec_id ?: specValue()?.spec_ids?.get(0)!!

            val colors = WorkConfigProvider.instance(MyApplication.context).bgcolors()
            requestBody["bg_colors"] = colors

            val beauties = HashMap<String, Any?>()
            if (beautyValue() != null) {
                // Only values above zero are sent. The eye value goes to both eyes, so largeEye
                // 0.3 with the other two at zero gives beauty = {leyelarge: 0.3, reyelarge: 0.3}.
                if (beautyValue()!!.largeEye > 0.0f) {
                    beauties["leyelarge"] = beautyValue()!!.largeEye
                    beauties["reyelarge"] = beautyValue()!!.largeEye
                }
                if (beautyValue()!!.smallMouth > 0.0) beauties["mouthlarge"] =
                    beautyValue()!!.smallMouth
                if (beautyValue()!!.whiteSkin > 0.0) beauties["skinwhite"] =
                    beautyValue()!!.whiteSkin
            }
            // With the all-zero default, the beauty key is left out of the request entirely.
            if (beauties.size > 0) requestBody["beauty"] = beauties

            if (clothValue() != null) requestBody["cloth"] = clothValue()!!.res_name

            val uploaded = uploadedPhoto.value
            if (uploaded != null) {
                requestBody["uploaded_photo_key"] = uploaded.first
                requestBody["uploaded_photo_url"] = uploaded.second
            }

            httpApi.makePhoto(requestBody).enqueue(object :
                Callback<RpcResp<ZjzHttpApi.MakePhotoResp?>?> {
                override fun onResponse(
                    call: Call<RpcResp<ZjzHttpApi.MakePhotoResp?>?>,
                    response: Response<RpcResp<ZjzHttpApi.MakePhotoResp?>?>
                ) {
                    val resp = response.body()
                    Log.i(TAG, resp.toString())

                    // Success needs a parsed body with code 200. A non-2xx HTTP reply has a null
                    // body, so it lands in the else branch with an empty alert message.
                    if (resp != null && resp.code == 200) {
                        val make = resp.data
                        // If data is null, every URL field and the work id end up null but are
                        // still posted.
                        val wd = WorkData()
                        wd.markedElecUrls = make?.marked_elec_urls
                        wd.markedPrintUrls = make?.marked_print_urls
                        wd.markedElecUrls_ = make?.marked_elec_urls_
                        workId.value = make?.work_id
                        workData.value = wd
                    } else {
                        loading.value = false
                        alert.value = Pair("制作失败", resp?.message ?: "")
                    }
                }

                override fun onFailure(
                    call: Call<RpcResp<ZjzHttpApi.MakePhotoResp?>?>,
                    t: Throwable
                ) {
                    Log.e(TAG, t.message ?: "unknown")
                    t.printStackTrace()

                    // Transport-level failure, such as no connection or a parse error, as opposed
                    // to a server-reported error code.
                    loading.value = false
                    toast.value = t.message
                }
            })
        }

    }
}
