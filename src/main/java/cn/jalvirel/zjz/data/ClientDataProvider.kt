/*
 * Rebuilds one ClientItem from the client, device and app ids and hashes kept in default
 * preferences on first access. Before building it, the current DeviceInfo and AppItem hashes are
 * compared with the stored ones. On a mismatch the matching id is reset to 0 and the new hash is
 * stored, so an id tied to a different device or app build is dropped. setClientItem replaces the
 * item and writes back each non-null field.
 */
package cn.jalvirel.zjz.data

import android.content.SharedPreferences
import androidx.preference.PreferenceManager
import cn.jalvirel.zjz.MyApplication
import cn.jalvirel.zjz.model.AppItem
import cn.jalvirel.zjz.model.ClientItem
import cn.jalvirel.zjz.model.DeviceInfo

object ClientDataProvider {
  var clientItem: ClientItem? = null
    private set

  private lateinit var pref: SharedPreferences

  init {
    pref = PreferenceManager.getDefaultSharedPreferences(MyApplication.context)
    //read app data from preference
    var clientId = pref.getLong(Keys.client_id.name, 0)
    var clientSecret: String? = pref.getString(Keys.client_secret.name, null)
    var deviceId = pref.getLong(Keys.device_id.name, 0)
    var deviceHash: String? = pref.getString(Keys.device_hash.name, null)
    var appId = pref.getLong(Keys.app_id.name, 0)
    var appHash: String? = pref.getString(Keys.app_hash.name, null)
    //check device information for consistency
    DeviceInfo().hash().also {
      if (it != deviceHash) {
        pref.edit().putLong(Keys.device_id.name, 0).apply()
        pref.edit().putString(Keys.device_hash.name, it).apply()
        // Rereading right after apply works because apply updates the in-memory preference values
        // at once, so this yields 0 and the new hash.
        deviceId = pref.getLong(Keys.device_id.name, 0)
        deviceHash = pref.getString(Keys.device_hash.name, null)
      }
    }
    //check app information for consistency
    AppItem().hash().also {
      if (it != appHash) {
        pref.edit().putLong(Keys.app_id.name, 0).apply()
        pref.edit().putString(Keys.app_hash.name, it).apply()
        appId = pref.getLong(Keys.app_id.name, 0)
        appHash = pref.getString(Keys.app_hash.name, null)
      }
    }

    // Example: if the device hash changed, deviceId is 0 here, so it.deviceId keeps the ClientItem
    // default while deviceHash gets the new hash.
    clientItem = ClientItem().also {
      if (clientId != 0L) it.clientId = clientId
      if (clientSecret != null) it.clientSecret = clientSecret
      if (deviceId != 0L) it.deviceId = deviceId
      if (deviceHash != null) it.deviceHash = deviceHash
      if (appId != 0L) it.appId = appId
      if (appHash != null) it.appHash = appHash
    }

  }

  /**
   * Null fields are skipped, so their previously stored preference values remain even though the
   * in-memory item holds null.
   */
  fun setClientItem(v: ClientItem) {
    clientItem = v

    v.clientId?.also {
      pref.edit().putLong(Keys.client_id.name, it).apply()
    }
    v.clientSecret?.also {
      pref.edit().putString(Keys.client_secret.name, it).apply()
    }
    v.deviceId?.also {
      pref.edit().putLong(Keys.device_id.name, it).apply()
    }
    v.deviceHash?.also {
      pref.edit().putString(Keys.device_hash.name, it).apply()
    }
    v.appId?.also {
      pref.edit().putLong(Keys.app_id.name, it).apply()
    }
    v.appHash?.also {
      pref.edit().putString(Keys.app_hash.name, it).apply()
    }
  }

  /**
   * The constant names double as preference keys, so renaming one loses the value already saved
   * under it.
   */
  enum class Keys {
    client_id, client_secret, device_id, device_hash, app_id, app_hash
  }
}
