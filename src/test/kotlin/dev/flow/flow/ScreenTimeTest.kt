/*
 * Checks the screen-time channel against usage data put into Robolectric's UsageStatsManager and
 * package manager. Stretches from Dart.recordUsage feed both dailyStats and timeline, while the
 * timeline helper adds raw events to test how segments open and close. Permission and settings
 * tests first set the app op or the started-activity check. All times are whole-hour offsets from
 * one local midnight.
 */
package dev.flow.flow

import android.app.AppOpsManager
import android.app.usage.UsageEvents.Event
import android.app.usage.UsageStatsManager
import android.content.Intent
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.provider.Settings
import android.util.Base64
import java.util.Calendar
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class ScreenTimeTest {
  private val dart = Dart.start()

  /** Local midnight of a past day, and an hour in ms. */
  private val day =
      Calendar.getInstance()
          .apply {
            set(2026, 0, 15, 0, 0, 0)
            set(Calendar.MILLISECOND, 0)
          }
          .timeInMillis
  /**
   * 3,600,000 ms; every expected time below is a multiple of it.
   */
  private val hour = 3600_000L

  /**
   * This is the expected timeline entry; title equals the package, as for apps with no installed
   * label, and ms is end - start, e.g. 3,600,000 for one hour.
   */
  private fun segment(app: String, start: Long, end: Long) =
      mapOf("app" to app, "title" to app, "start" to start, "end" to end, "ms" to end - start)

  private fun timeline(vararg events: Triple<String, Long, Int>): Any? {
    val usage = shadowOf(dart.activity.getSystemService(UsageStatsManager::class.java))
    events.forEach { (pkg, time, type) -> usage.addEvent(pkg, time, type) }
    // Asks at noon (day + 12h), since any instant of a day is expected to select that day.
    return dart.call(SCREEN_TIME, "timeline", mapOf("day" to day + 12 * hour)).value
  }

  @Test
  fun hasPermissionFollowsUsageAccess() {
    dart.setUsageAccess(AppOpsManager.MODE_DEFAULT)
    assertEquals(false, dart.call(SCREEN_TIME, "hasPermission").value)
    dart.setUsageAccess(AppOpsManager.MODE_ALLOWED)
    assertEquals(true, dart.call(SCREEN_TIME, "hasPermission").value)
  }

  @Test
  fun openSettingsStartsUsageAccessSettingsAsANewTask() {
    val reply = dart.call(SCREEN_TIME, "openSettings")
    assertTrue(reply.replied && reply.error == null)
    assertNull(reply.value)
    val started = shadowOf(dart.activity).nextStartedActivity
    assertEquals(Settings.ACTION_USAGE_ACCESS_SETTINGS, started.action)
    // FLAG_ACTIVITY_NEW_TASK must be set, possibly among other flags.
    assertTrue(started.flags and Intent.FLAG_ACTIVITY_NEW_TASK != 0)
  }

  @Test
  fun openSettingsRepliesNoSettingsWhenNoScreenCanBeStarted() {
    // With activity checking on, Robolectric throws ActivityNotFoundException for intents that
    // nothing resolves, and that case must reply with no_settings.
    shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true)
    assertEquals("no_settings", dart.call(SCREEN_TIME, "openSettings").error)
  }

  @Test
  fun dailyStatsRepliesEachAppWithLabelForegroundTimeAndIcon() {
    val info = ApplicationInfo().apply {
      packageName = "com.example.mail"
      nonLocalizedLabel = "Mail"
    }
    val pm = shadowOf(dart.activity.packageManager)
    pm.installPackage(
        PackageInfo().apply {
          packageName = info.packageName
          applicationInfo = info
        }
    )
    pm.setApplicationIcon(info.packageName, ColorDrawable(Color.RED))
    // This is one hour in the foreground inside a two-hour window, so foregroundMs must be exactly
    // 3,600,000.
    dart.recordUsage(listOf(Stretch("com.example.mail", day, day + hour)))
    val stats = dart.call(SCREEN_TIME, "dailyStats", mapOf("begin" to day, "end" to day + 2 * hour))
    val app = (stats.value as List<*>).single() as Map<*, *>
    assertEquals(
        listOf("com.example.mail", "Mail", hour),
        listOf(app["package"], app["label"], app["foregroundMs"])
    )
    val png = Base64.decode(app["icon"] as String, Base64.DEFAULT)
    // A PNG starts with byte 0x89 and then `PNG`; ISO-8859-1 maps each byte to one char, so the
    // four compare as text.
    assertEquals("\u0089PNG", String(png.copyOf(4), Charsets.ISO_8859_1))
  }

  @Test
  fun timelineRepliesTheDaySegments() {
    // a is listed first but starts later; the expected list is the reverse, so segments must come
    // back ordered by start.
    val stretches = listOf(Stretch("a", day + hour, day + 2 * hour), Stretch("b", day, day + hour))
    dart.recordUsage(stretches)
    val expected = stretches.reversed().map { segment(it.pkg, it.start, it.end) }
    assertEquals(expected, dart.call(SCREEN_TIME, "timeline", mapOf("day" to day + 5 * hour)).value)
  }

  @Test
  fun dailyStatsLeavesOutAppsWithoutForegroundTimeAndLabelsUnknownAppsByPackage() {
    // idle's zero-length stretch gives 0 ms in the foreground and must be dropped; com.other is
    // not installed, so it has no label or icon.
    dart.recordUsage(listOf(Stretch("idle", day, day), Stretch("com.other", day, day + hour)))
    val stats = dart.call(SCREEN_TIME, "dailyStats", mapOf("begin" to day, "end" to day + 2 * hour))
    val app = (stats.value as List<*>).single() as Map<*, *>
    assertEquals("com.other", app["label"])
    assertFalse(app.containsKey("icon"))
  }

  @Test
  fun timelineClosesSegmentsAtTheNextAppOrItsOwnPauseOrStopAndTheLastAtTheDayEnd() {
    val resumed = Event.ACTIVITY_RESUMED
    val segments =
        timeline(
            Triple("a", day + hour, resumed),
            Triple("b", day + 2 * hour, resumed), // closes a
            Triple("a", day + 3 * hour, Event.ACTIVITY_PAUSED), // not b's own: b goes on
            Triple("b", day + 4 * hour, Event.ACTIVITY_STOPPED), // closes b
            Triple("c", day + 5 * hour, resumed),
            Triple("d", day + 5 * hour, resumed), // c has no time: no segment
            Triple("d", day + 6 * hour, Event.MOVE_TO_BACKGROUND),
            Triple("e", day + 7 * hour, Event.MOVE_TO_FOREGROUND) // still open at the day's end
        )
    val expected =
        listOf(
            segment("a", day + hour, day + 2 * hour),
            segment("b", day + 2 * hour, day + 4 * hour),
            segment("d", day + 5 * hour, day + 6 * hour),
            segment("e", day + 7 * hour, day + 24 * hour)
        )
    assertEquals(expected, segments)
  }
}
