/*
 * Turns battery fault snapshots into Android notifications and keeps per-device state in private
 * shared preferences. observe first checks the token against the stored session and resets all
 * state when the token's hash changes. It then cancels notifications for devices that are no
 * longer shown and asks FaultPolicy whether each fresh snapshot is a new fault or a resolved one,
 * posting on one of three channels. The keys "key:<id>" and "ts:<id>" hold the last fault key and
 * sample time, and the "devices" set lists ids that may have a notification up. clear and observe
 * are synchronized so their read-modify-write of this state cannot interleave.
 */
package ro.zenleza.bms

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.media.AudioAttributes
import android.media.RingtoneManager
import java.io.IOException
import java.security.MessageDigest
import java.security.NoSuchAlgorithmException

object FaultNotifications {
  /**
   * Recoveries use a low-importance channel, and the alarm channel plays the default alarm sound
   * with alarm usage.
   */
  private const val NORMAL = "battery_faults"; private const val RECOVERY = "battery_fault_recovery"; private const val ALARM = "battery_faults_alarm"
  private fun prefs(c: Context) = c.getSharedPreferences("fault_notifications", Context.MODE_PRIVATE)
  private fun manager(c: Context) = c.getSystemService(NotificationManager::class.java)
  fun alarmEnabled(c: Context) = prefs(c).getBoolean("alarm", false)
  fun setAlarm(c: Context, enabled: Boolean) = prefs(c).edit().putBoolean("alarm", enabled).apply()
  /**
   * Called before posting so the channels exist; recreating an existing channel id does not reset
   * the importance or sound the user chose.
   */
  private fun channels(c: Context) {
    manager(c).createNotificationChannel(NotificationChannel(NORMAL, "Faulturi baterii · Factory", NotificationManager.IMPORTANCE_HIGH))
    manager(c).createNotificationChannel(NotificationChannel(RECOVERY, "Faulturi dispărute · Factory", NotificationManager.IMPORTANCE_LOW))
    manager(c).createNotificationChannel(NotificationChannel(ALARM, "Alarmă protecții · Factory", NotificationManager.IMPORTANCE_HIGH).apply {
      description = "Opțional; folosește volumul alarmelor, fără modificarea volumului telefonului."
      setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM), AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_ALARM).setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION).build())
    })
  }
  @Synchronized
  fun clear(c: Context) {
    // Cancels every notification tag recorded in the "devices" set, plus the test notification.
    val p = prefs(c); (p.getStringSet("devices", emptySet()) ?: emptySet()).forEach { manager(c).cancel("fault:$it", 0) }
    // Clearing the whole file also drops the alarm opt-in and the stored account hash.
    manager(c).cancel("fault:test", 0); p.edit().clear().apply()
  }
  @Synchronized
  @Throws(IOException::class, NoSuchAlgorithmException::class)
  fun observe(c: Context, token: String, devices: List<Battery>) {
    // A blank token, or one that no longer matches the saved session, leaves everything untouched.
    if (token.isBlank() || token != SessionStore(c).token()) return
    // Stored state is tied to a hash of the session token; a different account resets it.
    val account = MessageDigest.getInstance("SHA-256").digest(token.toByteArray()).joinToString("") { "%02x".format(it) }
    val p = prefs(c)
    // On first run the stored value is empty, so it never matches and the state is reset before
    // the new hash is saved.
    if (p.getString("account", "") != account) { clear(c); p.edit().putString("account", account).apply() }
    channels(c)
    val present = devices.filter { it.fault != null }.map { it.id }.toSet()
    val known = p.getStringSet("devices", emptySet()) ?: emptySet()
    // Devices whose statusTone is "unknown" count as visible, so a momentarily unknown status does
    // not cancel their notification.
    val visible = devices.filter { it.fault != null || it.statusTone == "unknown" }.map { it.id }.toSet()
    (known - visible).forEach { key -> manager(c).cancel("fault:$key", 0); p.edit().remove("key:$key").remove("ts:$key").apply() }
    devices.forEach { device ->
      val fault = device.fault ?: return@forEach
      val now = System.currentTimeMillis()
      // Only fresh samples, not older than the last processed one.
      if (!fault.valid || fault.sampleTs < p.getLong("ts:${device.id}", 0) || fault.sampleTs > now + 5_000 || now - fault.sampleTs > 30_000) return@forEach
      val transition = FaultPolicy.transition(p.getString("key:${device.id}", null), fault, p.getLong("ts:${device.id}", 0), now)
      if (transition != null) {
        // Critical faults use the alarm channel only when the user has turned the alarm on.
        val channel = if (transition == "resolved") RECOVERY else if (fault.critical && alarmEnabled(c)) ALARM else NORMAL
        // Returning here skips saving state, so the same transition is evaluated again on the next
        // fresh sample.
        if (!OtaNotifications.permitted(c) || manager(c).getNotificationChannel(channel).importance == NotificationManager.IMPORTANCE_NONE) return@forEach
        val title = if (transition == "resolved") "Fault dispărut" else if (fault.critical) "Protecție activă" else "Avertizare baterie"
        if (!post(c, device.id, title, "${device.serial} · ${device.name}\n${fault.text}", channel, fault.sampleTs)) return@forEach
      }
      // The key is stored empty when the fault is inactive, so repeated inactive samples do not
      // report "resolved" again; the timestamp advances so older samples are rejected.
      p.edit().putString("key:${device.id}", if (fault.active) fault.key else "").putLong("ts:${device.id}", fault.sampleTs).apply()
    }
    // The result equals the known ids still visible plus the devices that currently have a fault.
    p.edit().putStringSet("devices", known - (known - visible) + present).apply()
  }
  fun test(c: Context): Boolean {
    channels(c); return post(c, "test", "Test alarmă Factory", "Test local — nicio comandă trimisă bateriei.", ALARM, System.currentTimeMillis())
  }
  private fun post(c: Context, id: String, title: String, text: String, channel: String, timestamp: Long): Boolean {
    if (!OtaNotifications.permitted(c)) return false
    val intent = Intent(c, ComposeActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP)
    // The test notification opens the activity without a device extra.
    if (id != "test") intent.putExtra("battery_device", id)
    // The request code comes from the tag's hash so each device gets its own PendingIntent, and
    // FLAG_UPDATE_CURRENT refreshes its extras.
    val pending = PendingIntent.getActivity(c, "fault:$id".hashCode(), intent, PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)
    val notification = Notification.Builder(c, channel).setSmallIcon(R.drawable.ic_ota_notification).setContentTitle(title)
      .setContentText(text).setStyle(Notification.BigTextStyle().bigText(text)).setWhen(timestamp).setShowWhen(true)
      .setContentIntent(pending).setAutoCancel(true).setVisibility(Notification.VISIBILITY_PRIVATE)
      .setTimeoutAfter(if (id == "test") 8_000L else 24 * 60 * 60 * 1_000L).build()
    // A SecurityException returns false, so observe does not save state for an unposted
    // transition.
    return try { manager(c).notify("fault:$id", 0, notification); true } catch (_: SecurityException) { false }
  }
}
