/*
 * Loads two raw JSON resources at construction, region_kv as a string-to-string map and region_st
 * as a string-to-any map, through ResourceHelper.jsonRes. The companion shares one instance.
 */
package cn.jalvirel.zjz.data

import android.content.Context
import cn.jalvirel.zjz.R
import cn.jalvirel.zjz.util.ResourceHelper
import java.lang.reflect.ParameterizedType
import java.lang.reflect.Type

class RegionDataProvider(context: Context) {
    var context: Context
    var region_kv: Map<String, String>
    var region_st:  Map<String, Any>

    init {
        this.context = context
        this.region_kv = ResourceHelper(context).let {
            return@let it.jsonRes(
                R.raw.region_kv,
                TypeToken.getType<Map<String, String>>()
            )
        }
        this.region_st = ResourceHelper(context).let {
            return@let it.jsonRes(
                R.raw.region_st,
                TypeToken.getType<Map<String, Any>>()
            )
        }
    }

    companion object {
        private var _instance: RegionDataProvider? = null
        /**
         * Only the first call with a non-null context builds the instance, and later contexts are
         * ignored; a call with null before that throws from !!.
         */
        fun instance(context: Context?): RegionDataProvider {
            if (context != null && _instance == null) {
                this._instance = RegionDataProvider(context)
            }
            return _instance!!
        }
    }

    /**
     * Builds a ParameterizedType by hand with no owner type; for example, getType(Map::class.java,
     * String::class.java, String::class.java) describes Map<String, String>.
     */
    fun getType(raw: Class<*>, vararg args: Type): ParameterizedType {
        return object : ParameterizedType {
            override fun getRawType(): Type = raw
            override fun getActualTypeArguments(): Array<Type> =
                args.map { it }.toTypedArray()
            override fun getOwnerType(): Type? = null
        }
    }

    // Captures the generic type argument of an anonymous subclass
    abstract class TypeToken<T> {
        /**
         * The type argument is read from an anonymous subclass that getType creates with a reified
         * T, so the full generic map type reaches jsonRes.
         */
        protected val type: Type =
            (javaClass.genericSuperclass as ParameterizedType).actualTypeArguments[0]

        companion object {
            inline fun <reified T> getType(): Type = object : TypeToken<T>() {}.type
        }
    }
}
