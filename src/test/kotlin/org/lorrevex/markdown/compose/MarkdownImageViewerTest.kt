/*
 * Drives MarkdownImageViewer through clicks and key events, and checks the pure layout, clamping,
 * zoom and paging functions with worked numbers. The UI test pages a three-image gallery and
 * zooms. It then shows that arrow keys pan while zoomed and page again after a reset. A second UI
 * test moves a provider's state from Loading to Error. The rules tests use a 1000 × 800 viewport,
 * so their expected values can be traced by hand.
 */
package org.lorrevex.markdown.compose

import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.InternalComposeUiApi
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.semantics.ProgressBarRangeInfo
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.hasProgressBarRangeInfo
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performKeyInput
import androidx.compose.ui.test.performKeyPress
import androidx.compose.ui.test.pressKey
import androidx.compose.ui.unit.IntSize
import kotlin.test.assertEquals
import org.junit.Rule
import org.junit.Test

@OptIn(ExperimentalTestApi::class)
class MarkdownImageViewerTest {
    @get:Rule
    val rule = createComposeRule()

    private fun press(key: Key) {
        // waitForIdle lets the key's recomposition finish before the caller asserts on the
        // counter.
        rule.onRoot().performKeyInput { pressKey(key) }
        rule.waitForIdle()
    }

    // Zoom keys are read by the character they type, which an injected key press lacks.
    @OptIn(InternalComposeUiApi::class)
    private fun type(key: Key, char: Char) {
        rule.onRoot().performKeyPress(KeyEvent(key, KeyEventType.KeyDown, codePoint = char.code))
        rule.waitForIdle()
    }

    @Test
    fun pagesZoomsAndDismissesByKeysAndButtons() {
        val images = listOf(image("a"), image("b"), image("c"))
        var dismissed = false
        rule.setContent {
            MarkdownImageViewer(
                image = images[0],
                imageProvider = { loaded(it) },
                onDismiss = { dismissed = true },
                modifier = Modifier.fillMaxSize(),
                images = images,
            )
        }
        // The counter is split into the current page and a separate " / 3" text, so each part is
        // checked on its own.
        rule.onNodeWithContentDescription("Next image").performClick()
        rule.onNodeWithText(" / 3").assertExists()
        rule.onNodeWithText("2").assertExists()
        press(Key.DirectionRight)
        rule.onNodeWithText("3").assertExists()
        rule.onNodeWithContentDescription("Previous image").performClick()
        rule.onNodeWithText("2").assertExists()

        // '+' zooms in.
        type(Key.Equals, '+')
        // Zoomed in, the arrow keys pan instead of paging; reset, they page again.
        press(Key.DirectionRight)
        rule.onNodeWithText("2").assertExists()
        // '0' resets the zoom, and then the arrow key turns the page to 3.
        type(Key.Zero, '0')
        press(Key.DirectionRight)
        rule.onNodeWithText("3").assertExists()
        press(Key.Escape)
        assertEquals(true, dismissed)
    }

    @Test
    fun showsTheLoadingRingThenTheErrorText() {
        // The state is snapshot state, so assigning Error later recomposes the viewer with new
        // provider content.
        var state by mutableStateOf(MarkdownImageLoadState.Loading)
        val block = image("a", "A broken chart")
        rule.setContent {
            MarkdownImageViewer(
                image = block,
                imageProvider = { MarkdownImageContent(null, state, progress = 0.4f) {} },
                onDismiss = {},
                modifier = Modifier.fillMaxSize(),
            )
        }
        // The loading ring exposes the provider's 0.4 progress as a determinate range of 0 to 1.
        rule.onNode(hasProgressBarRangeInfo(ProgressBarRangeInfo(0.4f, 0f..1f))).assertExists()
        state = MarkdownImageLoadState.Error
        // With no size and an Error state, the viewer shows the block's description in place of
        // the image.
        rule.onNodeWithText("A broken chart").assertExists()
    }
}

class MarkdownImageViewerRulesTest {
    /**
     * 400 × 200 fits 1000 × 800 at scale 2.5 as 1000 × 500, centred vertically at (800 − 500) / 2
     * = 150.
     */
    private val landscape = calculateMarkdownImageViewerLayout(IntSize(1000, 800), IntSize(400, 200), 600f)!!

    @Test
    fun fitsAnImageCentredAndAPortraitStripAtTheLongImageWidth() {
        assertEquals(Offset(0f, 150f), landscape.baseOrigin)
        assertEquals(1f, landscape.resetScale)
        val long = calculateMarkdownImageViewerLayout(IntSize(1000, 800), IntSize(100, 1600), 600f)!!
        // Fitted 50 × 800, it opens 600 wide at the top.
        assertEquals(true, long.isLongImage)
        // The reset scale is 600 / 50 = 12. The expected origin puts that 600-wide strip at x =
        // (1000 − 600) / 2 = 200 and y = 0.
        assertEquals(12f, long.resetScale)
        assertEquals(Offset(200f, 0f), long.baseOrigin)
        // A zero viewport or an unknown image size gives no layout.
        assertEquals(null, calculateMarkdownImageViewerLayout(IntSize.Zero, IntSize(100, 100), 600f))
        assertEquals(null, calculateMarkdownImageViewerLayout(IntSize(100, 100), null, 600f))
    }

    /**
     * At scale 2 the fitted 1000 × 500 becomes 2000 × 1000. The horizontal range is 1000 − 2000 =
     * −1000 to 0, and the vertical range is 800 − 1000 = −200 to 0.
     */
    @Test
    fun boundsCentreASmallAxisAndLetALargeOnePanToItsEdges() {
        // At scale 2 the image is 2000 × 1000 in a 1000 × 800 viewport.
        assertEquals(
            MarkdownImageViewerTranslationBounds(-1000f, 0f, -200f, 0f),
            calculateMarkdownImageViewerTranslationBounds(landscape, 2f),
        )
        // At scale 1 both axes fit, so any translation clamps back to the centred origin (0, 150).
        assertEquals(Offset(0f, 150f), clampMarkdownImageViewerTranslation(Offset(300f, -40f), landscape, 1f))
        // At scale 2, x = −5000 stops at −1000 and y = 90 stops at 0.
        assertEquals(Offset(-1000f, 0f), clampMarkdownImageViewerTranslation(Offset(-5000f, 90f), landscape, 2f))
    }

    @Test
    fun scaledTranslationKeepsTheFocalPointUnderTheFinger() {
        // From scale 1 to 2 about (110, 70), the offset from the focal point doubles. That gives
        // 110 − 2 × 100 = −90 and 70 − 2 × 50 = −30.
        val moved = calculateMarkdownImageViewerScaledTranslation(Offset(10f, 20f), 1f, 2f, Offset(110f, 70f), Offset(110f, 70f))
        assertEquals(Offset(-90f, -30f), moved)
        // A settled scale below the reset scale returns to it. During a gesture, the scale may dip
        // only to half the reset scale.
        assertEquals(1f, coerceMarkdownImageViewerSettledScale(0.4f, 1f))
        assertEquals(0.5f, coerceMarkdownImageViewerGestureScale(0.1f, 1f))
    }

    @Test
    fun pagerTargetFollowsAFlingOrAHalfPageDragAndStaysInTheGallery() {
        // A fling of 900 past 400 toward the previous page gives 0. A drag of −600, beyond half of
        // the 1000 page, gives 2. A drag of −300 with −100 does neither and stays on 1. From the
        // last of 3 pages it cannot move past 2.
        assertEquals(0, resolveMarkdownImagePagerTarget(1, 10f, 900f, 400f, 1000, 3))
        assertEquals(2, resolveMarkdownImagePagerTarget(1, -600f, 0f, 400f, 1000, 3))
        assertEquals(1, resolveMarkdownImagePagerTarget(1, -300f, -100f, 400f, 1000, 3))
        assertEquals(2, resolveMarkdownImagePagerTarget(2, -900f, -900f, 400f, 1000, 3))
    }
}
