package documents

import android.content.Context
import android.net.Uri

/** Reads one column of a document's row through the ContentResolver. */
object DisplayNames {
  /** The value of [column] in the first row for [uri], or null when there is no row or value. */
  fun query(context: Context, uri: Uri, column: String): String? =
      context.contentResolver.query(uri, arrayOf(column), null, null, null)?.use { cursor ->
        if (cursor.moveToFirst() && !cursor.isNull(0)) cursor.getString(0) else null
      }
}
