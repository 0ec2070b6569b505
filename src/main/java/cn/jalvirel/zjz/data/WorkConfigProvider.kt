/*
 * Loads spec, hot-spec, clothing and background-colour lists from JSON raw resources once, at
 * construction, and builds lookup tables over them: specs by key, specs grouped by type, and
 * clothing items grouped by name. A single shared instance comes from the companion object, so the
 * first call to instance must pass a non-null context. After the init block, every accessor
 * returns the prebuilt collections directly.
 */
package cn.jalvirel.zjz.data

import android.content.Context
import cn.jalvirel.zjz.R
import cn.jalvirel.zjz.model.BgcolorItem
import cn.jalvirel.zjz.model.ClothItem
import cn.jalvirel.zjz.model.SpecItem
import cn.jalvirel.zjz.util.ResourceHelper
import java.lang.reflect.ParameterizedType
import java.lang.reflect.Type

class WorkConfigProvider (context : Context) {

    private var _specsList : Array<SpecItem>
    private val _specsClassify : MutableMap<String, ArrayList<SpecItem>> = mutableMapOf()
    /**
     * When two specs share a key, the later one in the JSON replaces the earlier one.
     */
    private val _specsKv : MutableMap<String, SpecItem> = mutableMapOf()

    private var _specsHot : List<SpecItem>

    private val _cloths : Map<String, List<String>>
    private val _clothsClassify : MutableMap<String, List<ClothItem>> = mutableMapOf()

    private val _bgcolors : List<BgcolorItem>

    /**
     * This is declared above the init block, so it is assigned before init reads it for every
     * resource load.
     */
    var context : Context = context

    companion object {
        private var _instance : WorkConfigProvider? = null
        fun instance(newContext : Context? = null) : WorkConfigProvider {
            // Only the first non-null context creates the instance, and later contexts are
            // ignored. A call with no context before that hits the !! on null and throws.
            if (newContext != null && _instance == null) {
                _instance = WorkConfigProvider(newContext)
            }
            return _instance!!
        }
    }

    init {
        val hotSpecKeys = ResourceHelper(this@WorkConfigProvider.context).jsonRes(R.raw.hot_specs,
            Array<String>::class.java)
        _specsList = ResourceHelper(this@WorkConfigProvider.context).jsonRes(R.raw.specs,
            Array<SpecItem>::class.java)

        _specsList.forEach { item ->
            _specsKv[item.key] = item

            if (_specsClassify[item.type] == null) {
                _specsClassify[item.type] = arrayListOf()
            }
            _specsClassify[item.type]?.add(item)
        }
        // Each spec's index becomes its position within its own type group, in JSON order. For
        // example, the third spec of a type gets index 2.
        _specsClassify.forEach { (_, classifies) ->
            classifies.forEachIndexed { index, item ->
                item.index = index
            }
        }
        // Every hot key must exist in specs.json, or construction throws at the !!.
        _specsHot = hotSpecKeys.map { _specsKv.get(it)!! }

        _cloths = ResourceHelper(this@WorkConfigProvider.context).jsonRes(R.raw.clothes,
            object : TypeToken<Map<String, List<String>>>() {}.type
        )
        // For the name "a" with entries ["x", "y"], the item for "y" gets id "a1", index 1 and
        // "ay".
        _cloths.forEach { (name, cloths) ->
            _clothsClassify[name] = cloths.mapIndexed { index, item ->
                ClothItem(name, item, "${name}${index}", index, "${name}${item}")
            }
        }


        _bgcolors = ResourceHelper(this@WorkConfigProvider.context).jsonRes(R.raw.bgcolors,
            object : TypeToken<List<BgcolorItem>>() {}.type
        )

        // Each colour's index is its list position, and its key is its colour name.
        for (idx in _bgcolors.indices) {
            _bgcolors[idx].apply {
                index = idx
                key = this.color_name
            }
        }
    }

    fun specDetail(key : String) : SpecItem {
        return this._specsKv[key]!!
    }

    fun specsHot() : List<SpecItem> {
        return this._specsHot
    }

    /**
     * Only the first keyword is matched, so the array must be non-empty.
     */
    fun specsBySearch(keywords : Array<String>) : List<SpecItem> {
        return _specsList.filter { item ->
            item.spec_name.indexOf(keywords[0]) >= 0
        }
    }

    fun specsByType(type : String) : List<SpecItem>? {
        return this._specsClassify[type]
    }

    fun specsKv() : Map<String, SpecItem> {
        return this._specsKv
    }

    fun specSubIndex(type : String, key : String) : Int {
        // Returns -1 when the type is unknown or the key is not in that type's group.
        return this._specsClassify[type]?.indexOfFirst { v -> v.key == key } ?: -1
    }

    fun bgcolors() : List<BgcolorItem> {
        return this._bgcolors
    }

    fun cloths() : Map<String, List<String>> {
        return this._cloths
    }

    fun clothsClassify() : Map<String, List<ClothItem>> {
        return this._clothsClassify
    }


    fun getType(raw: Class<*>, vararg args: Type): ParameterizedType {
        return object : ParameterizedType {
            override fun getActualTypeArguments(): Array<Type> = arrayOf(*args)
            override fun getOwnerType(): Type? = null
            override fun getRawType(): Type = raw
        }
    }

    // Captures the generic type argument of an anonymous subclass.
    abstract class TypeToken<T> {

        /**
         * This reads the type argument from the anonymous subclass's generic superclass, so it
         * works only when a subclass names a concrete type argument.
         */
        @PublishedApi
        internal val type: Type = (javaClass.genericSuperclass as ParameterizedType).actualTypeArguments[0]

        companion object {
            /**
             * Because T is reified, the anonymous subclass records the caller's actual type.
             */
            inline fun <reified T> getType(): Type {
                return object : TypeToken<T>() {}.type
            }
        }
    }

}
