/*
 * Caches a map of Biz entries and its hash both in memory and in the default shared preferences.
 * The init block parses the stored JSON back with Gson, save overwrites memory first and
 * preferences second, and info picks one entry by order type and flags.
 */
package cn.jalvirel.zjz.data

import android.content.SharedPreferences
import androidx.preference.PreferenceManager
import cn.jalvirel.zjz.MyApplication
import cn.jalvirel.zjz.model.OrderItem
import com.google.gson.Gson
import java.lang.reflect.ParameterizedType
import java.lang.reflect.Type

object BizDataProvider {
  var biz: Map<String, Biz>? = null
  var bizHash: String? = null

  private lateinit var pref: SharedPreferences

  init {
    pref = PreferenceManager.getDefaultSharedPreferences(MyApplication.context)

    pref.getString(Keys.biz.name, null)?.also {
      biz = Gson().fromJson(it, TypeToken.getType<Map<String, Biz>>())
      // The hash is read only when a stored map exists, so it stays null otherwise.
      bizHash = pref.getString(Keys.biz_hash.name, null)
    }

  }

  /**
   * ELEC picks ELEC_CLOTH when isCloth is true, and PRINT picks PRINT_SF when isSfExpress is true;
   * for example, PRINT with isSfExpress true returns the PRINT_SF entry. Other or null types, or
   * no cached map, give null.
   */
  fun info(orderType: OrderItem.Type?, isCloth: Boolean, isSfExpress: Boolean): Biz? {
    return biz?.let {
      when (orderType) {
        OrderItem.Type.ELEC -> if (isCloth) {
          it[Biz.Key.ELEC_CLOTH.name]
        } else {
          it[Biz.Key.ELEC.name]
        }

        OrderItem.Type.PRINT -> if (isSfExpress) {
          it[Biz.Key.PRINT_SF.name]
        } else {
          it[Biz.Key.PRINT.name]
        }

        else -> null
      }
    }
  }

  fun save(biz: Map<String, Biz>, bizHash: String) {
    this.biz = biz
    this.bizHash = bizHash

    // Memory is updated first, so reads see the new values even before the asynchronous apply
    // reaches disk.
    pref.edit().putString(Keys.biz.name, Gson().toJson(biz)).apply()
    pref.edit().putString(Keys.biz_hash.name, bizHash).apply()
  }

  private enum class Keys {
    biz, biz_hash
  }

  // Captures the generic type argument of an anonymous subclass, e.g. for Gson
  abstract class TypeToken<T> {
    /**
     * Reading the generic superclass only works on an anonymous subclass that fixes T, which
     * getType creates with a reified T so Map<String, Biz> survives erasure.
     */
    protected val type: Type =
      (javaClass.genericSuperclass as ParameterizedType).actualTypeArguments[0]

    companion object {
      inline fun <reified T> getType(): Type = object : TypeToken<T>() {}.type
    }
  }
}
