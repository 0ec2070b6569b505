/*
 * Collects a delivery address, posts it and hands it back to the screen that opened it. Three text
 * watchers and three linked spinners write straight into addressModel as the user types and picks,
 * so the model holds the latest input. Picking a province fills the city spinner, and picking a
 * city fills the area spinner; each list is built from region keys and their display names in
 * RegionDataProvider. The confirm button checks name, mobile and detailed address in turn and
 * posts the model once. When the reply carries an address id, it publishes the model as a fragment
 * result under ARG_RESULT and pops the back stack.
 */
package cn.jalvirel.zjz.ui.stack.order

import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.EditText
import android.widget.ImageView
import android.widget.Spinner
import android.widget.Toast

import androidx.fragment.app.Fragment
import androidx.fragment.app.setFragmentResult
import androidx.navigation.fragment.findNavController

import cn.jalvirel.zjz.R
import cn.jalvirel.zjz.data.RegionDataProvider
import cn.jalvirel.zjz.model.AddressModel
import cn.jalvirel.zjz.network.ZjzHttpApi
import cn.jalvirel.zjz.network.ZjzNetworkClient

import com.google.android.material.button.MaterialButton

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class AddressFragment : Fragment() {
    companion object {
        @JvmStatic
        fun newInstance() = AddressFragment().apply {
            arguments = Bundle().apply {

            }
        }

        /**
         * Argument key that onCreate reads into addressId.
         */
        val ARG_ADDRESS_ID = "address_id"
        /**
         * Request key of the fragment result set after a successful post; a listener must register
         * under this key to receive the address.
         */
        val ARG_RESULT = "result"
        /**
         * Bundle key under which the posted AddressModel, with its new id, is stored as a
         * Serializable.
         */
        val ARG_ADDRESS = "address"
    }

    private var addressId: String? = null

    private var markedPhotoImage: ImageView? = null
    private var markedPrintImage: ImageView? = null

    private lateinit var provinceSpinner: Spinner
    private lateinit var citySpinner: Spinner
    private lateinit var areaSpinner: Spinner

    private lateinit var nameEdit: EditText
    private lateinit var mobileEdit: EditText
    private lateinit var addressEdit: EditText

    val TAG = AddressFragment.javaClass.toString()

    /**
     * Single model shared by the watchers, the spinner listeners and the confirm handler; a field
     * never typed into or picked keeps whatever AddressModel() starts with.
     */
    var addressModel: AddressModel = AddressModel()

    /**
     * True while the address post is unanswered, so a second tap posts nothing.
     */
    private var posting = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        arguments?.let {
            addressId = it.getString(ARG_ADDRESS_ID)
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_address, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        provinceSpinner = view.findViewById(R.id.address_province_spinner)
        citySpinner = view.findViewById(R.id.address_city_spinner)
        areaSpinner = view.findViewById(R.id.address_area_spinner)

        nameEdit = view.findViewById(R.id.address_name_edit)
        mobileEdit = view.findViewById(R.id.address_mobile_edit)
        addressEdit = view.findViewById(R.id.address_address_edit)

        nameEdit.addTextChangedListener(object: TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {

            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                // Copies the whole current text, not just the changed part, so the model matches
                // the field after every keystroke.
                addressModel.name = s.toString()
            }

            override fun afterTextChanged(s: Editable?) {
            }
        })
        mobileEdit.addTextChangedListener(object: TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {

            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                addressModel.mobile = s.toString()
            }

            override fun afterTextChanged(s: Editable?) {
            }
        })
        addressEdit.addTextChangedListener(object: TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {

            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                addressModel.address = s.toString()
            }

            override fun afterTextChanged(s: Editable?) {
            }
        })

        // Starts the province, city and area chain; the city and area spinners stay empty until a
        // province is reported selected.
        updateProvince()

        requireView().findViewById<MaterialButton>(R.id.address_confirm).setOnClickListener(object: View.OnClickListener{
            override fun onClick(v: View?) {
                val name = addressModel.name
                // Accepts 2 to 20 characters that are either all from the CJK ideograph range or
                // all Latin letters, dots and whitespace; a mix fails, so "ab" passes while "a" or
                // "a1" is rejected.
                if (name == null || !"^([\\u4e00-\\u9fa5]{2,20}|[a-zA-Z.\\s]{2,20})$".toRegex().matches(name)) {
                    requireView().findViewById<EditText>(R.id.address_name_edit).error = "请填写有效姓名"
                    return
                }
                // Length alone decides here: 11 characters pass and 10 or 12 fail; a null mobile
                // yields a null length, which is not 11, so it fails too.
                if (addressModel.mobile?.length != 11) {
                    requireView().findViewById<EditText>(R.id.address_mobile_edit).error = "请填写有效手机号码"
                    return
                }
                // A detailed address of 4 characters is rejected, and one of 5 passes.
                if (addressModel.address == null || addressModel.address!!.length < 5) {
                    requireView().findViewById<EditText>(R.id.address_address_edit).error = "请填写有效详细地址"
                    return
                }
                // The guard sits after validation, so a rejected form never sets the flag.
                if (posting) return
                posting = true
                ZjzNetworkClient.instance(requireContext()).create(ZjzHttpApi::class.java).postAddress(addressModel).enqueue(object: Callback<Map<String, Any?>> {
                    override fun onResponse(
                        call: Call<Map<String, Any?>>,
                        response: Response<Map<String, Any?>>
                    ) {
                        // The user may have left this screen before the answer came.
                        if (!isAdded) return
                        Log.i(TAG, "${response.body()}")
                        // Reads the id from the reply's "address_id" entry; a null body or an
                        // absent entry leaves the id null.
                        addressModel.id = response.body()?.get("address_id") as String?
                        // An error status or a missing id keeps the user here to correct the address.
                        if (!response.isSuccessful || addressModel.id == null) {
                            posting = false
                            // Shows the HTTP code and message joined by a comma, e.g. a 500 reply
                            // gives "500," followed by its message; a 200 reply without an id
                            // shows "200," the same way.
                            Toast.makeText(requireContext(), String.format("%d,%s", response.code(), response.message()), Toast.LENGTH_LONG).show()
                            return
                        }

                        setFragmentResult(ARG_RESULT, Bundle().apply {
                            putSerializable(ARG_ADDRESS, addressModel)
                        })

                        // posting is left true on this path, since the fragment is popped and no
                        // second post can follow.
                        findNavController().popBackStack()
                    }

                    override fun onFailure(call: Call<Map<String, Any?>>, t: Throwable) {
                        // Clears the flag so the user can tap confirm again; the failure is only
                        // logged and nothing is shown to the user.
                        posting = false
                        Log.e(TAG, t.message ?: "unknown")
                        t.printStackTrace()
                    }

                })
            }
        })

    }

    /**
     * Builds the province spinner from region_st["province"], a list of region keys, and maps each
     * key through region_kv to its display name; provinces and provinceKeys share indexes, so
     * position i names provinceKeys[i].
     */
    private fun updateProvince() {
        val provinceKeys = RegionDataProvider.instance(requireContext()).region_st["province"] as List<String>
        val provinces = provinceKeys.map {
            RegionDataProvider.instance(requireContext()).region_kv[it] as String
        }

        val adapter = ArrayAdapter(requireContext(), android.R.layout.simple_spinner_item, provinces)
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item) // 下拉布局
        provinceSpinner.adapter = adapter

        provinceSpinner.onItemSelectedListener = object: AdapterView.OnItemSelectedListener {
            override fun onItemSelected(
                parent: AdapterView<*>?,
                view: View?,
                position: Int,
                id: Long
            ) {
                // Refills the city spinner before storing the picked province's name and key; a
                // new adapter resets the spinner's selection, so it reports its first item once
                // laid out, which in turn refills the area spinner.
                updateCity(provinceKeys[position])
                addressModel.province = provinces[position]
                addressModel.provinceCode = provinceKeys[position]
            }

            override fun onNothingSelected(parent: AdapterView<*>?) {
                TODO("Not yet implemented")
            }

        }
    }

    /**
     * Looks up the city keys listed under the province key in region_st["city"] and names them
     * through region_kv; replacing the adapter discards any city picked under the previous
     * province.
     */
    private fun updateCity(province: String) {
        val cityKeys = (RegionDataProvider.instance(requireContext()).region_st["city"] as Map<String, Any>)[province] as List<String>
        val citys = cityKeys.map {
            RegionDataProvider.instance(requireContext()).region_kv[it] as String
        }
        val adapter = ArrayAdapter(requireContext(), android.R.layout.simple_spinner_item, citys)
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item) // 下拉布局
        citySpinner.adapter = adapter

        citySpinner.onItemSelectedListener = object: AdapterView.OnItemSelectedListener {
            override fun onItemSelected(
                parent: AdapterView<*>?,
                view: View?,
                position: Int,
                id: Long
            ) {
                // Same order as for provinces: the area spinner is rebuilt before the city's name
                // and key are stored.
                updateArea(cityKeys[position])
                addressModel.city = citys[position]
                addressModel.cityCode = cityKeys[position]
            }

            override fun onNothingSelected(parent: AdapterView<*>?) {
                TODO("Not yet implemented")
            }

        }
    }

    /**
     * Last step of the chain: area keys come from region_st["area"] under the city key, and
     * picking one only stores its name and key.
     */
    private fun updateArea(city: String) {
        val areaKeys = (RegionDataProvider.instance(requireContext()).region_st["area"] as Map<String, Any>)[city] as List<String>
        val areas = areaKeys.map {
            RegionDataProvider.instance(requireContext()).region_kv[it] as String
        }
        val adapter = ArrayAdapter(requireContext(), android.R.layout.simple_spinner_item, areas)
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item) // 下拉布局
        areaSpinner.adapter = adapter

        areaSpinner.onItemSelectedListener = object: AdapterView.OnItemSelectedListener {
            override fun onItemSelected(
                parent: AdapterView<*>?,
                view: View?,
                position: Int,
                id: Long
            ) {

                addressModel.area = areas[position]
                addressModel.areaCode = areaKeys[position]
            }

            override fun onNothingSelected(parent: AdapterView<*>?) {
                TODO("Not yet implemented")
            }

        }
    }

}
