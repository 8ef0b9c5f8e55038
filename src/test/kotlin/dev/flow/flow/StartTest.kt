/*
 * Checks that a freshly set-up MainActivity runs as package dev.flow.flow and that both channels
 * answer unknown methods with notImplemented, as Reply's text shows.
 */
package dev.flow.flow

import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class StartTest {
  @Test
  fun startRegistersBothChannelsThatAnswerUnknownMethodsWithNotImplemented() {
    val dart = Dart.start()
    assertEquals("dev.flow.flow", dart.activity.packageName)
    for (channel in listOf(OBSIDIAN, SCREEN_TIME)) {
      assertEquals("error notImplemented", dart.call(channel, "unknownMethod").toString())
    }
  }
}
