/*
 * Bridges Flutter to two Android services over two method channels. The folder channel lets the
 * user pick a document tree through the Storage Access Framework, then lists or reads markdown
 * files inside it. The screen-time channel checks usage-access permission, opens its settings
 * screen, and reports per-app foreground totals or one day's foreground segments. Folder picking
 * is asynchronous: pickFolder parks the reply in pendingResult, and onActivityResult completes it
 * with the tree URI as a string, the same form that listMarkdown and readNote parse back with
 * Uri.parse. Most failures are logged and turned into a null success or a channel error rather
 * than thrown.
 */
package dev.flow.flow

import documents.DisplayNames
import android.app.Activity
import android.app.AppOpsManager
import android.app.usage.UsageEvents
import android.app.usage.UsageStatsManager
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.Canvas
import android.net.Uri
import android.provider.DocumentsContract
import android.provider.Settings
import android.text.format.DateUtils
import android.util.Base64
import android.util.Log
import androidx.documentfile.provider.DocumentFile
import io.flutter.embedding.android.FlutterActivity
import io.flutter.embedding.engine.FlutterEngine
import io.flutter.plugin.common.MethodChannel
import java.io.BufferedReader
import java.io.ByteArrayOutputStream
import java.io.InputStreamReader
import java.util.Calendar

/**
 * Hosts the Flutter engine and answers both channels. The only mutable state it keeps is the
 * pendingResult reply held across the folder picker.
 */
class MainActivity : FlutterActivity() {
  /**
   * Channel name that the Dart side must use for pickFolder, listMarkdown and readNote.
   */
  private val obsidianChannel = "flow/obsidian"
  /**
   * Request code used to recognise the picker's answer in onActivityResult; any other code goes to
   * the superclass.
   */
  private val pickRequestCode = 81
  /// Единственный pending reply — если пользователь дважды тапнет
  /// кнопку выбора папки, первый вызов завершается `success(null)`
  /// («пользователь не выбрал»), а ждать ответа остаётся второй.
  private var pendingResult: MethodChannel.Result? = null

  /**
   * Registers both handlers when the engine is attached, so nothing on either channel is answered
   * before this runs.
   */
  override fun configureFlutterEngine(flutterEngine: FlutterEngine) {
    super.configureFlutterEngine(flutterEngine)
    MethodChannel(flutterEngine.dartExecutor.binaryMessenger, obsidianChannel)
        .setMethodCallHandler { call, result ->
          when (call.method) {
            "pickFolder" -> pickFolder(result)
            "listMarkdown" -> {
              // A missing uri returns a bad_args error straight out of the handler lambda, so
              // listMarkdown is never called without one.
              val uri =
                  call.argument<String>("uri")
                      ?: return@setMethodCallHandler result.error(
                          "bad_args",
                          "uri required",
                          null
                      )
              // The depth limit defaults to 200 levels when Dart sends no max.
              val maxDepth = call.argument<Int>("max") ?: 200
              listMarkdown(uri, maxDepth, result)
            }
            "readNote" -> {
              val uri =
                  call.argument<String>("uri")
                      ?: return@setMethodCallHandler result.error(
                          "bad_args",
                          "uri required",
                          null
                      )
              // Both arguments are required; whichever is missing first produces the bad_args
              // error.
              val relative =
                  call.argument<String>("relativePath")
                      ?: return@setMethodCallHandler result.error(
                          "bad_args",
                          "relativePath required",
                          null
                      )
              readNote(uri, relative, result)
            }
            else -> result.notImplemented()
          }
        }

    // Статистика экранного времени через UsageStatsManager. Требует
    // спец-разрешение android:get_usage_stats, которое пользователь
    // выдаёт вручную в «Настройках → Доступ к данным об использовании».
    MethodChannel(flutterEngine.dartExecutor.binaryMessenger, screenTimeChannel)
        .setMethodCallHandler { call, result ->
          when (call.method) {
            "hasPermission" -> result.success(hasUsageStatsPermission())
            "openSettings" -> {
              // The settings screen may not exist on some devices, so an exception from
              // startActivity becomes a no_settings error instead of crashing.
              try {
                val intent =
                    Intent(Settings.ACTION_USAGE_ACCESS_SETTINGS).apply {
                      addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                    }
                startActivity(intent)
                result.success(null)
              } catch (e: Exception) {
                Log.w("flow.screen_time", "openUsageAccessSettings failed", e)
                result.error("no_settings", "Экран настроек не найден", null)
              }
            }
            "dailyStats" -> {
              // Missing bounds default to 0 epoch milliseconds; with both absent the query covers
              // an empty range.
              val begin = call.argument<Long>("begin") ?: 0L
              val end = call.argument<Long>("end") ?: 0L
              dailyStats(begin, end, result)
            }
            "timeline" -> {
              // day can be any instant within the wanted day; timeline truncates it to local
              // midnight.
              val day = call.argument<Long>("day") ?: 0L
              timeline(day, result)
            }
            else -> result.notImplemented()
          }
        }
  }

  // — Screen Time ——————————————————————————————————————————

  private val screenTimeChannel = "flow/screen_time"

  /**
   * Returns true only when the app-op mode is MODE_ALLOWED, so MODE_DEFAULT, MODE_IGNORED and any
   * thrown exception all count as no permission.
   */
  private fun hasUsageStatsPermission(): Boolean {
    return try {
      val appOps = getSystemService(Context.APP_OPS_SERVICE) as AppOpsManager
      // From Android Q onward checkOpNoThrow is deprecated in favour of unsafeCheckOpNoThrow; both
      // take the same op, uid and package.
      val mode =
          if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.Q) {
            appOps.unsafeCheckOpNoThrow(
                AppOpsManager.OPSTR_GET_USAGE_STATS,
                android.os.Process.myUid(),
                packageName
            )
          } else {
            @Suppress("DEPRECATION")
            appOps.checkOpNoThrow(
                AppOpsManager.OPSTR_GET_USAGE_STATS,
                android.os.Process.myUid(),
                packageName
            )
          }
      mode == AppOpsManager.MODE_ALLOWED
    } catch (e: Exception) {
      Log.w("flow.screen_time", "hasUsageStatsPermission failed", e)
      false
    }
  }

  /**
   * Holds the icon encoder, which needs only a PackageManager and no activity state.
   */
  @Suppress("TooGenericExceptionCaught")
  companion object {
    /** Возвращает base64-encoded PNG иконки приложения, или null при ошибке. */
    private fun encodeAppIcon(pm: PackageManager, packageName: String): String? {
      // Renders the launcher drawable into a bitmap, PNG-compresses it and returns Base64 text
      // without line breaks, so it can travel as a plain string over the channel.
      return try {
        val drawable = pm.getApplicationIcon(packageName)
        // Drawables with no intrinsic size, such as plain colour drawables, report -1, so they
        // fall back to a 48×48 bitmap.
        val w = if (drawable.intrinsicWidth > 0) drawable.intrinsicWidth else 48
        val h = if (drawable.intrinsicHeight > 0) drawable.intrinsicHeight else 48
        val bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bitmap)
        drawable.setBounds(0, 0, w, h)
        drawable.draw(canvas)
        val stream = ByteArrayOutputStream()
        bitmap.compress(Bitmap.CompressFormat.PNG, 50, stream)
        // The bitmap is released right after compression, because only the encoded bytes in the
        // stream are needed.
        bitmap.recycle()
        Base64.encodeToString(stream.toByteArray(), Base64.NO_WRAP)
      } catch (e: Exception) {
        // A missing package or a draw failure yields null, and dailyStats then simply leaves out
        // the icon key.
        null
      }
    }
  }

  /// Список foreground-приложений за диапазон [begin, end] в мс эпохи:
  ///   [{ package, label, foregroundMs, icon? }]
  private fun dailyStats(begin: Long, end: Long, result: MethodChannel.Result) {
    try {
      // A null service answers success(null) rather than an error, so Dart can tell "no service"
      // apart from "query failed".
      val usm = getSystemService(Context.USAGE_STATS_SERVICE) as? UsageStatsManager
      if (usm == null) {
        result.success(null)
        return
      }
      val pm = packageManager
      // Returns one aggregated UsageStats per package name for the range, so each package appears
      // at most once in the output.
      val stats = usm.queryAndAggregateUsageStats(begin, end)
      val out = ArrayList<Map<String, Any>>()
      for ((pkg, stat) in stats) {
        val fg = stat.totalTimeInForeground
        // Packages that were never in the foreground are skipped. A list entry therefore always
        // has foregroundMs greater than 0.
        if (fg <= 0L) continue
        // Falls back to the package name when the label cannot be resolved.
        val label = getAppLabel(pm, pkg)
        val entry = HashMap<String, Any>()
        entry["package"] = pkg
        entry["label"] = label
        entry["foregroundMs"] = fg
        val iconBase64 = encodeAppIcon(pm, pkg)
        if (iconBase64 != null) entry["icon"] = iconBase64
        out.add(entry)
      }
      // Every key is set before this reply except icon, which Dart must treat as optional.
      result.success(out)
    } catch (e: Exception) {
      Log.w("flow.screen_time", "dailyStats failed", e)
      result.error("unavailable", "Статистика недоступна", null)
    }
  }

  /**
   * Таймлайн foreground-событий за день. Собираем события
   * ухода на передний план / в фон и склеиваем в сегменты
   * «приложение — подряд». Последний открытый сегмент закрываем
   * текущим временем (или концом дня, если день прошёл).
   *
   * Возвращаем список мап `{app, title, start, end, ms}` в мс эпохи —
   * сырые сегменты, без группировки.
   */
  private fun timeline(day: Long, result: MethodChannel.Result) {
    // Walks the day's usage events as a small state machine. currentApp and segmentStart describe
    // the open segment, and each segment is closed by the next foreground event, by a matching
    // background or stop event, or by the end of the day.
    try {
      val usm = getSystemService(Context.USAGE_STATS_SERVICE) as? UsageStatsManager
      if (usm == null) {
        result.success(null)
        return
      }
      // Truncates to local midnight using the device's default time zone. For example, 14:30 on
      // some day becomes 00:00 of that day, and end is that instant plus a fixed DAY_IN_MILLIS.
      val cal = Calendar.getInstance()
      cal.timeInMillis = day
      cal.set(Calendar.HOUR_OF_DAY, 0)
      cal.set(Calendar.MINUTE, 0)
      cal.set(Calendar.SECOND, 0)
      cal.set(Calendar.MILLISECOND, 0)
      val start = cal.timeInMillis
      val end = start + DateUtils.DAY_IN_MILLIS

      val pm = packageManager
      val events = usm.queryEvents(start, end)
      val segments = ArrayList<Map<String, Any?>>()
      // One Event object is reused for every getNextEvent call, so its fields must be read before
      // the next iteration overwrites them.
      val event = UsageEvents.Event()
      // null means no segment is open. segmentStart is meaningful only while currentApp is
      // non-null.
      var currentApp: String? = null
      var segmentStart = 0L
      // MOVE_TO_FOREGROUND = ACTIVITY_RESUMED = 1; MOVE_TO_BACKGROUND = 2;
      // ACTIVITY_STOPPED = 23.
      while (events.hasNextEvent()) {
        events.getNextEvent(event)
        val type = event.eventType
        // Events without a package name are skipped entirely and do not affect the open segment.
        val pkg = event.packageName ?: continue
        if (type == UsageEvents.Event.MOVE_TO_FOREGROUND ||
            type == UsageEvents.Event.ACTIVITY_RESUMED
        ) {
          // A new foreground event closes the previous app's segment at this timestamp. For
          // example, A in the foreground at 1000 and then B at 1500 emits A 1000–1500 with ms 500.
          // Equal timestamps emit nothing, so zero-length segments never appear.
          if (currentApp != null && event.timeStamp > segmentStart) {
            val label = getAppLabel(pm, currentApp)
            segments.add(
                mapOf(
                    "app" to currentApp,
                    "title" to label,
                    "start" to segmentStart,
                    "end" to event.timeStamp,
                    "ms" to (event.timeStamp - segmentStart)
                )
            )
          }
          // The segment for the newly foregrounded app opens here, even when it is the same
          // package that was already current.
          currentApp = pkg
          segmentStart = event.timeStamp
        } else if ((type == UsageEvents.Event.MOVE_TO_BACKGROUND ||
                       type == UsageEvents.Event.ACTIVITY_STOPPED) &&
            currentApp == pkg && event.timeStamp > segmentStart) {
          // Reached only when the background or stop event belongs to the open app. Continuing the
          // example, B going to the background at 1800 emits B 1500–1800 and leaves no segment
          // open.
          val label = getAppLabel(pm, currentApp)
          segments.add(
              mapOf(
                  "app" to currentApp,
                  "title" to label,
                  "start" to segmentStart,
                  "end" to event.timeStamp,
                  "ms" to (event.timeStamp - segmentStart)
              )
          )
          currentApp = null
        }
      }
      // An app still open after the last event is closed at the earlier of the day's end and now.
      // For today this gives a segment ending at the current time, and for a past day one ending
      // at midnight.
      if (currentApp != null) {
        // Приложение всё ещё на переднем плане: сегмент тянется
        // до end (конец дня) или до "сейчас", если день сегодняшний.
        val tail = minOf(end, System.currentTimeMillis())
        if (tail > segmentStart) {
          val label = getAppLabel(pm, currentApp)
          segments.add(
              mapOf(
                  "app" to currentApp,
                  "title" to label,
                  "start" to segmentStart,
                  "end" to tail,
                  "ms" to (tail - segmentStart)
              )
          )
        }
      }
      // Segments are emitted in event order and are not merged. The same app can therefore appear
      // several times in a row.
      result.success(segments)
    } catch (e: Exception) {
      Log.w("flow.screen_time", "timeline failed", e)
      result.error("unavailable", "Таймлайн недоступен", null)
    }
  }

  /**
   * Used by both screen-time methods; any lookup failure returns the raw package name, so the
   * label is never null.
   */
  private fun getAppLabel(pm: PackageManager, packageName: String): String {
    return try {
      val info = pm.getApplicationInfo(packageName, 0)
      pm.getApplicationLabel(info).toString()
    } catch (e: Exception) {
      packageName
    }
  }

  /**
   * Asks for a whole document tree with read, write, persistable and prefix grants. The answer
   * arrives later in onActivityResult, not from this method.
   */
  private fun pickFolder(result: MethodChannel.Result) {
    val intent =
        Intent(Intent.ACTION_OPEN_DOCUMENT_TREE).apply {
          addFlags(
              Intent.FLAG_GRANT_READ_URI_PERMISSION or
                  Intent.FLAG_GRANT_WRITE_URI_PERMISSION or
                  Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION or
                  Intent.FLAG_GRANT_PREFIX_URI_PERMISSION
          )
        }
    // Если был pending result — отпускаем его как «cancelled».
    pendingResult?.success(null)
    // The earlier reply is completed with null before being replaced, so each picker request still
    // gets exactly one answer from this method pair.
    pendingResult = result
    @Suppress("DEPRECATION")
    startActivityForResult(intent, pickRequestCode)
  }

  @Suppress("DEPRECATION", "TooGenericExceptionCaught")
  override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
    // Only this activity's own picker request is handled here; every other request code is left to
    // FlutterActivity.
    if (requestCode != pickRequestCode) {
      super.onActivityResult(requestCode, resultCode, data)
      return
    }
    // pendingResult is cleared before replying, so a later pickFolder never completes this reply a
    // second time.
    val result = pendingResult
    pendingResult = null
    try {
      // Пользователь отменил выбор — возвращаем явный null,
      // а не ошибку.
      if (resultCode != Activity.RESULT_OK || data?.data == null) {
        result?.success(null)
        return
      }
      // Non-null here because the check above returned early when data or its URI was null.
      val treeUri = data.data!!
      // Persistable permission — без него URI перестаёт быть
      // грантом после перезапуска приложения или перезагрузки
      // устройства.
      // Read and write are requested in separate tries, so a refused write grant still leaves the
      // read grant in place.
      try {
        // Taking a persistable grant lets the returned URI keep working for listMarkdown and
        // readNote in later sessions.
        contentResolver.takePersistableUriPermission(treeUri, Intent.FLAG_GRANT_READ_URI_PERMISSION)
      } catch (e: Exception) {
        // Не критично — URI всё равно возвращаем.
        Log.w("flow.obsidian", "takePersistableUriPermission failed", e)
      }
      // Отдельно берём право на запись.
      try {
        contentResolver.takePersistableUriPermission(
            treeUri,
            Intent.FLAG_GRANT_WRITE_URI_PERMISSION
        )
      } catch (e: Exception) {
        Log.w("flow.obsidian", "takePersistableUriPermission write failed", e)
      }
      // Имя папки — `_display_name` корневого документа дерева;
      // иначе последний сегмент URI.
      val folder = DocumentFile.fromTreeUri(this, treeUri)!!
      // Falls back first to the URI's last path segment and then to "vault" when the display-name
      // lookup returns null.
      val displayName = DisplayNames.query(
          context = this,
          uri = folder.uri,
          column = DocumentsContract.Document.COLUMN_DISPLAY_NAME
      ) ?: treeUri.lastPathSegment ?: "vault"
      // The reply carries the tree URI as a string plus the folder name, and result may be null if
      // no request was pending.
      result?.success(mapOf("uri" to treeUri.toString(), "name" to displayName))
    } catch (e: IllegalStateException) {
      // Ответ мог быть уже отправлен — не роняем процесс.
      Log.w("flow.obsidian", "reply already submitted", e)
    }
  }

  /**
   * Replies with a map from relative path to file text, or with null when the tree cannot be
   * opened or read.
   */
  private fun listMarkdown(uriString: String, maxDepth: Int, result: MethodChannel.Result) {
    try {
      val tree = DocumentFile.fromTreeUri(this, Uri.parse(uriString))
      if (tree == null || !tree.canRead()) {
        result.success(null) // null → "нет доступа" в Dart
        return
      }
      val entries = HashMap<String, String>()
      // An empty prefix makes the top-level names map keys as they are, without a leading slash.
      walkFolder(tree, "", maxDepth, entries)
      result.success(entries)
    } catch (e: Exception) {
      Log.w("flow.obsidian", "listMarkdown failed", e)
      result.error("list_failed", e.message, null)
    }
  }

  /**
   * Обходит папку не глубже [depth] уровней и кладёт в [out]
   * содержимое .md файлов по относительному пути.
   */
  @Suppress("TooGenericExceptionCaught")
  private fun walkFolder(folder: DocumentFile, prefix: String, depth: Int, out: HashMap<String, String>) {
    // Errors are logged and swallowed here, so a failing subfolder only drops its own entries
    // while the rest of the walk continues.
    try {
      // Children whose display name cannot be read are skipped.
      folder.listFiles().forEach { child ->
        val name = DisplayNames.query(this, child.uri, DocumentsContract.Document.COLUMN_DISPLAY_NAME)
            ?: return@forEach
        // For example, "a.md" inside "Notes" under the root becomes the key "Notes/a.md".
        val rel = if (prefix.isEmpty()) name else "$prefix/$name"
        if (child.isDirectory) {
          // depth counts levels including the current one. With depth 1 only the root's files are
          // read, and with depth 2 one level of subfolders is read as well.
          if (depth > 1) {
            walkFolder(child, rel, depth - 1, out)
          }
        } else if (name.lowercase().endsWith(".md")) {
          // The extension check ignores case, so ".MD" also matches. A file whose read fails is
          // stored with empty text rather than left out.
          out[rel] = readFileText(child)
        }
      }
    } catch (e: Exception) {
      Log.w("flow.obsidian", "walk failed", e)
    }
  }

  /**
   * Replies with the note's text, with null when the path does not resolve to a readable file, or
   * with read_failed on an exception.
   */
  private fun readNote(uriString: String, relativePath: String, result: MethodChannel.Result) {
    try {
      // If the tree URI cannot be opened, resolveDocument throws, and the catch below reports that
      // as read_failed.
      val doc = resolveDocument(uriString, relativePath)
      if (doc == null || !doc.canRead()) {
        result.success(null)
        return
      }
      result.success(readFileText(doc))
    } catch (e: Exception) {
      Log.w("flow.obsidian", "readNote failed", e)
      result.error("read_failed", e.message, null)
    }
  }

  /**
   * SAF не умеет по пути — идём по сегментам от корня дерева,
   * на каждом шаге ищем ребёнка через `findFile`.
   */
  @Suppress("TooGenericExceptionCaught")
  private fun resolveDocument(uriString: String, relativePath: String): DocumentFile? {
    // Resolves the path one segment at a time. For example, "Notes/Daily/x.md" requires the
    // folders Notes and Daily and then a non-directory named x.md.
    var current: DocumentFile = DocumentFile.fromTreeUri(this, Uri.parse(uriString))!!
    // Используем relativePath как список сегментов через `/`.
    val segments = relativePath.split('/').filter { it.isNotEmpty() }
    // Empty segments have already been removed, so "/Notes//x.md" resolves the same way as
    // "Notes/x.md". An empty path leaves the root itself, which is a directory and so yields null.
    for ((i, segment) in segments.withIndex()) {
      val isLastSegment = i == segments.size - 1
      // findFile matches on the child's name, so each step lists the current folder once.
      val match = current.findFile(segment) ?: return null
      // Средний шаг обязан быть папкой; последний может быть
      // любым (обычно .md).
      if (!isLastSegment && !match.isDirectory) return null
      // Stepping into a directory is required for every segment except the last.
      current = match
    }
    // Последний узел обязан быть файлом.
    return current.takeIf { !it.isDirectory }
  }

  /**
   * Читаем содержимое через ContentResolver + InputStream (UTF-8).
   * При ошибке или отсутствии потока — пустая строка.
   */
  @Suppress("TooGenericExceptionCaught")
  private fun readFileText(doc: DocumentFile): String {
    // Decodes the whole stream as UTF-8 into memory, and the stream is closed by use. A null
    // stream or any exception gives an empty string.
    return try {
      contentResolver.openInputStream(doc.uri)?.use { stream ->
        BufferedReader(InputStreamReader(stream, Charsets.UTF_8)).readText()
      } ?: ""
    } catch (e: Exception) {
      ""
    }
  }
}
