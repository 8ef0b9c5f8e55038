/*
 * Runs the obsidian channel against real temporary folders served by FolderDocumentsProvider. Each
 * test builds the vault on disk and turns it into a tree Uri with Dart.treeUri. It then calls
 * pickFolder, listMarkdown or readNote with that Uri or its string. JUnit creates the class anew
 * for each test method, so each test gets a fresh activity.
 */
package dev.flow.flow

import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ObsidianTest {
  @get:Rule val temp = TemporaryFolder()

  private val dart = Dart.start()

  /** notes/Top.md, notes/sub/Note.MD, notes/sub/skip.txt and notes/sub/deep/Deep.md. */
  private fun vault(): File {
    val root = temp.newFolder("notes")
    File(root, "sub/deep").mkdirs()
    File(root, "Top.md").writeText("# Top")
    // The uppercase extension, the .txt file and the note two levels down are what the extension
    // and max cases below rely on; the Cyrillic text compares equal only if decoded as UTF-8.
    File(root, "sub/Note.MD").writeText("привет")
    File(root, "sub/skip.txt").writeText("not a note")
    File(root, "sub/deep/Deep.md").writeText("deep")
    return root
  }

  private fun list(uri: Any?, max: Int? = null) =
      dart.call(OBSIDIAN, "listMarkdown", mapOf("uri" to uri, "max" to max))

  private fun read(uri: Any?, path: String?) =
      dart.call(OBSIDIAN, "readNote", mapOf("uri" to uri, "relativePath" to path))

  @Test
  fun pickFolderRepliesTheTreeUriAndTheFolderNameAndKeepsTheGrants() {
    val tree = dart.treeUri(vault())
    val reply = dart.pickFolder(tree)
    assertEquals(mapOf("uri" to tree.toString(), "name" to "notes"), reply.value)
    // single() fails unless exactly one grant was persisted.
    val grant = dart.activity.contentResolver.persistedUriPermissions.single()
    assertTrue(grant.isReadPermission && grant.isWritePermission)
  }

  @Test
  fun listMarkdownRepliesEveryNoteByRelativePath() {
    val uri = dart.pickFolder(dart.treeUri(vault())).value.let { (it as Map<*, *>)["uri"] }
    val notes = mapOf("Top.md" to "# Top", "sub/Note.MD" to "привет", "sub/deep/Deep.md" to "deep")
    assertEquals(notes, list(uri).value)
  }

  @Test
  fun readNoteRepliesTheNoteText() {
    assertEquals("привет", read(dart.treeUri(vault()).toString(), "sub/Note.MD").value)
  }

  @Test
  fun aCancelledPickAndAPickReplacedByAnotherReplyNull() {
    val first = dart.call(OBSIDIAN, "pickFolder")
    val second = dart.pickFolder(null)
    assertTrue(first.replied && second.replied)
    assertNull(first.value)
    assertNull(second.value)
  }

  @Test
  fun aPickedFolderWithoutADisplayNameIsNamedByTheUriLastSegment() {
    val missing = File(temp.root, "missing")
    // The provider has no row for a missing folder, so no display name is found and the name is
    // the tree Uri's last segment, the decoded document id, i.e. the absolute path ending in
    // /missing.
    assertEquals(missing.path, (dart.pickFolder(dart.treeUri(missing)).value as Map<*, *>)["name"])
  }

  @Test
  fun listMarkdownKeepsNotesWithinMaxLevelsAndRepliesNullOrBadArgs() {
    val uri = dart.treeUri(vault()).toString()
    // max 1 keeps notes directly in the root and max 2 keeps notes one level deeper, so Deep.md,
    // three levels in, appears only when no max is given.
    assertEquals(mapOf("Top.md" to "# Top"), list(uri, 1).value)
    assertEquals(mapOf("Top.md" to "# Top", "sub/Note.MD" to "привет"), list(uri, 2).value)
    val unreadable = list(dart.treeUri(File(temp.root, "missing")).toString())
    assertTrue(unreadable.replied)
    assertNull(unreadable.value)
    assertEquals("bad_args", list(null).error)
  }

  @Test
  fun readNoteRepliesNullForPathsThatNameNoNoteAndBadArgsWithoutThem() {
    val uri = dart.treeUri(vault()).toString()
    // These are a missing file, a path that runs through a file, and a folder.
    for (path in listOf("sub/missing.md", "Top.md/Note.MD", "sub/deep")) {
      val reply = read(uri, path)
      assertTrue(path, reply.replied)
      assertNull(path, reply.value)
    }
    assertEquals("bad_args", read(uri, null).error)
    assertEquals("bad_args", read(null, "Top.md").error)
  }
}
