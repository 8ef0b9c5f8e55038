// A stand-in for the device's document storage, whose provider and folder picker are the system's,
// not this app's: a read-only ContentProvider over java.io.File folders that answers the
// document-tree Uris DocumentFile asks for. A document's id is its absolute path.
package device

import android.content.ContentProvider
import android.content.ContentValues
import android.database.Cursor
import android.database.MatrixCursor
import android.net.Uri
import android.os.ParcelFileDescriptor
import android.provider.DocumentsContract
import android.provider.DocumentsContract.Document
import java.io.File
import java.net.URLConnection

class FolderDocumentsProvider : ContentProvider() {
  override fun onCreate() = true

  /** A document's row, or with a children Uri (".../children") one row per child of the folder. */
  override fun query(
      uri: Uri,
      projection: Array<String>?,
      selection: String?,
      selectionArgs: Array<String>?,
      sortOrder: String?
  ): Cursor {
    val file = fileOf(uri)
    val files =
        if (uri.lastPathSegment == "children") file.listFiles().orEmpty().toList()
        else listOf(file).filter { it.exists() }
    val cursor = MatrixCursor(projection ?: COLUMNS)
    files.forEach {
      cursor
          .newRow()
          .add(Document.COLUMN_DOCUMENT_ID, it.absolutePath)
          .add(Document.COLUMN_DISPLAY_NAME, it.name)
          .add(Document.COLUMN_MIME_TYPE, mimeType(it))
    }
    return cursor
  }

  override fun getType(uri: Uri) = mimeType(fileOf(uri))

  override fun openFile(uri: Uri, mode: String): ParcelFileDescriptor =
      ParcelFileDescriptor.open(fileOf(uri), ParcelFileDescriptor.MODE_READ_ONLY)

  /**
   * Writes are ignored here: insert gives null and update and delete report 0 rows, whereas
   * Android's DocumentsProvider throws UnsupportedOperationException for all three.
   */
  override fun insert(uri: Uri, values: ContentValues?): Uri? = null

  override fun update(
      uri: Uri,
      values: ContentValues?,
      selection: String?,
      selectionArgs: Array<String>?
  ) = 0

  override fun delete(uri: Uri, selection: String?, selectionArgs: Array<String>?) = 0

  private fun fileOf(uri: Uri) = File(DocumentsContract.getDocumentId(uri))

  private fun mimeType(file: File) =
      if (file.isDirectory) Document.MIME_TYPE_DIR
      else URLConnection.guessContentTypeFromName(file.name) ?: "application/octet-stream"

  companion object {
    const val AUTHORITY = "device.documents"
    private val COLUMNS =
        arrayOf(
            Document.COLUMN_DOCUMENT_ID,
            Document.COLUMN_DISPLAY_NAME,
            Document.COLUMN_MIME_TYPE
        )
  }
}
