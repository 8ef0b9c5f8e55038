/*
 * Drives MainActivity under Robolectric as the Flutter side would, calling the handlers on its two
 * method channels and collecting each answer in a Reply. Dart.start creates and resumes the
 * activity. Its onCreate builds the FlutterEngine and passes it to configureFlutterEngine, where
 * the handlers are registered on the engine's messenger. Dart.call then looks a channel up there
 * and invokes its handler directly. The other Dart methods play the device and must run before the
 * calls that read what they set, and pickFolder's reply fills only once the picker's result is
 * delivered.
 */
package dev.flow.flow

import android.app.Activity
import android.app.AppOpsManager
import android.app.usage.UsageEvents
import android.app.usage.UsageStatsManager
import android.content.Context
import android.content.Intent
import android.content.pm.ProviderInfo
import android.net.Uri
import android.os.Process
import android.provider.DocumentsContract
import device.FolderDocumentsProvider
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import java.io.File
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowUsageStatsManager.UsageStatsBuilder

/**
 * These are the channel names MainActivity must register under; a call on a name with no handler
 * throws from BinaryMessenger.call instead of replying.
 */
const val OBSIDIAN = "flow/obsidian"
const val SCREEN_TIME = "flow/screen_time"

/**
 * The example that plays the Dart side: it starts MainActivity as Android launches it and calls
 * both channels through the engine that FlutterActivity handed to configureFlutterEngine,
 * printing each reply. Started with
 * `mvn -q test -Dtest=DartSide [-Dvault=DIR [-Dnote=REL]] [-Dusage=FILE]`.
 */
@RunWith(RobolectricTestRunner::class)
class DartSide {
  @Test
  fun run() {
    val dart = Dart.start()
    // Prints one line per call, e.g. `flow/obsidian unknownMethod -> error notImplemented`;
    // listOfNotNull drops args when they are null.
    fun show(channel: String, method: String, args: Map<String, Any?>? = null) =
        dart.call(channel, method, args).also {
          println(listOfNotNull(channel, method, args, "->", it).joinToString(" "))
        }

    show(OBSIDIAN, "unknownMethod")
    show(SCREEN_TIME, "unknownMethod")
    System.getProperty("vault")?.let { vault ->
      val picked = dart.pickFolder(dart.treeUri(File(vault)))
      println("$OBSIDIAN pickFolder -> $picked")
      val uri = (picked.value as Map<*, *>)["uri"]
      show(OBSIDIAN, "listMarkdown", mapOf("uri" to uri))
      System.getProperty("note")?.let {
        show(OBSIDIAN, "readNote", mapOf("uri" to uri, "relativePath" to it))
      }
    }

    dart.setUsageAccess(AppOpsManager.MODE_DEFAULT)
    show(SCREEN_TIME, "hasPermission")
    show(SCREEN_TIME, "openSettings")
    // nextStartedActivity removes and returns the intent that openSettings started, e.g. flags
    // 0x10000000 when only FLAG_ACTIVITY_NEW_TASK is set.
    val settings = shadowOf(dart.activity).nextStartedActivity
    println("  started ${settings.action}, flags 0x${Integer.toHexString(settings.flags)}")
    dart.setUsageAccess(AppOpsManager.MODE_ALLOWED)
    show(SCREEN_TIME, "hasPermission")
    System.getProperty("usage")?.let { usage ->
      val stretches =
          File(usage).readLines().filter { it.isNotBlank() }.map { line ->
            val (pkg, start, end) = line.trim().split(Regex("\\s+"))
            Stretch(pkg, start.toLong(), end.toLong())
          }
      dart.recordUsage(stretches)
      val begin = stretches.minOf { it.start }
      // dailyStats spans the earliest start to the latest end, while timeline gets the start of
      // the first stretch in file order, which need not be the earliest.
      show(SCREEN_TIME, "dailyStats", mapOf("begin" to begin, "end" to stretches.maxOf { it.end }))
      show(SCREEN_TIME, "timeline", mapOf("day" to stretches.first().start))
    }
  }
}

/** One stretch that an app spent in the foreground, in ms of the epoch. */
data class Stretch(val pkg: String, val start: Long, val end: Long)

/** The Dart side of [activity]'s channels, with the device's part played by Robolectric. */
class Dart(val activity: MainActivity) {
  /**
   * The Reply is returned at once and holds an answer only if the handler replied during the call;
   * flutterEngine is set in FlutterActivity.onCreate, so the activity must have been created.
   */
  fun call(channel: String, method: String, args: Map<String, Any?>? = null): Reply {
    val reply = Reply()
    val messenger = activity.flutterEngine!!.dartExecutor.binaryMessenger
    messenger.call(channel, MethodCall(method, args), reply)
    return reply
  }

  /** The device's storage: the tree Uri of [folder], served by the folder-backed stand-in. */
  fun treeUri(folder: File): Uri {
    // The authority must equal AUTHORITY so the resolver routes the tree Uri to this provider, and
    // the document id is the absolute path; a folder that does not exist still gives a Uri, for
    // which the provider returns no rows.
    val info = ProviderInfo().apply { authority = FolderDocumentsProvider.AUTHORITY }
    Robolectric.buildContentProvider(FolderDocumentsProvider::class.java).create(info)
    return DocumentsContract.buildTreeDocumentUri(info.authority, folder.absolutePath)
  }

  /** Calls pickFolder and answers the picker it starts as the user would: [picked], or cancel. */
  fun pickFolder(picked: Uri?): Reply {
    val reply = call(OBSIDIAN, "pickFolder")
    // pickFolder must have started an activity for result, or picker is null and reading its
    // intent throws; receiveResult delivers the code to onActivityResult under the picker's
    // request code, and a null [picked] gives an intent without data.
    val picker = shadowOf(activity).nextStartedActivityForResult
    val code = if (picked == null) Activity.RESULT_CANCELED else Activity.RESULT_OK
    shadowOf(activity).receiveResult(picker.intent, code, Intent().setData(picked))
    return reply
  }

  /** Sets this app's usage access, as the user does on the usage-access settings screen. */
  fun setUsageAccess(mode: Int) {
    val appOps = activity.getSystemService(Context.APP_OPS_SERVICE) as AppOpsManager
    val op = AppOpsManager.OPSTR_GET_USAGE_STATS
    shadowOf(appOps).setMode(op, Process.myUid(), activity.packageName, mode)
  }

  /** Records each stretch as the device would: resumed and paused events, summed usage stats. */
  fun recordUsage(stretches: List<Stretch>) {
    val usage = shadowOf(activity.getSystemService(UsageStatsManager::class.java))
    stretches.forEach {
      usage.addEvent(it.pkg, it.start, UsageEvents.Event.ACTIVITY_RESUMED)
      usage.addEvent(it.pkg, it.end, UsageEvents.Event.ACTIVITY_PAUSED)
    }
    // Stats are summed per package, e.g. stretches 0–1h and 2–3h give first 0, last 3h and 2h in
    // the foreground; overlapping stretches are counted twice.
    stretches.groupBy { it.pkg }.forEach { (pkg, list) ->
      val stats =
          UsageStatsBuilder.newBuilder()
              .setPackageName(pkg)
              .setFirstTimeStamp(list.minOf { it.start })
              .setLastTimeStamp(list.maxOf { it.end })
              .setTotalTimeInForeground(list.sumOf { it.end - it.start })
              .build()
      // queryAndAggregateUsageStats asks for INTERVAL_BEST; stats under another are not found.
      usage.addUsageStats(UsageStatsManager.INTERVAL_BEST, stats)
    }
  }

  companion object {
    fun start() = Dart(Robolectric.buildActivity(MainActivity::class.java).setup().get())
  }
}

/** What MainActivity replied on a channel: a value, an error code, or notImplemented. */
class Reply : MethodChannel.Result {
  /**
   * replied tells an unanswered call apart from success(null); error keeps only the code and drops
   * the message and details.
   */
  var replied = false
  var value: Any? = null
  var error: String? = null

  override fun success(result: Any?) {
    replied = true
    value = result
  }

  override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) {
    replied = true
    error = errorCode
  }

  override fun notImplemented() {
    replied = true
    error = "notImplemented"
  }

  /**
   * Gives e.g. `(no reply yet)`, `error bad_args` or a map's text; an error, once set, wins over
   * any later value.
   */
  override fun toString() =
      if (!replied) "(no reply yet)" else error?.let { "error $it" } ?: "$value"
}
