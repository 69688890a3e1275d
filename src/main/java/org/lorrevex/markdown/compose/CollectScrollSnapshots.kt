/*
 * Turns scroll and layout state into a stream of snapshots and hands each one to a
 * MeasurementCollector. snapshotFlow re-runs scrollSnapshot whenever the snapshot state it reads
 * changes, and emits only when the new triple differs from the last one. The collector overwrites
 * the shared Ref holders with heights, visible range and scroll direction, then signals the wake
 * channel, so another worker can read the newest results.
 */
package org.lorrevex.markdown.compose

import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.snapshotFlow
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.unit.Density
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.channels.Channel
import org.lorrevex.markdown.MarkdownBlock

internal suspend fun collectScrollSnapshots(
    deferredLayout: MarkdownDeferredLayout,
    measuredHeightsPx: SnapshotStateMap<Pair<Int, Any?>, Int>,
    contentOriginInScrollPx: MutableFloatState,
    latestHeightsPx: Ref.ObjectRef<List<Int>>,
    blocks: List<MarkdownBlock>,
    latestVisibleRange: Ref.ObjectRef<IntRange>,
    density: Density,
    viewportHeightPx: Int,
    latestForward: Ref.BooleanRef,
    wakeWorker: Channel<Unit>,
    estimatedHeightsDp: List<Float>,
) {
    // Seeded with the current offset before collecting, so the first emission is compared against
    // the starting position; if the offset has not moved, that emission reports forward.
    val previousScrollOffsetPx: Ref.IntRef = Ref.IntRef()
    previousScrollOffsetPx.element = deferredLayout.scrollOffsetPx()
    snapshotFlow {
        scrollSnapshot(deferredLayout, measuredHeightsPx, contentOriginInScrollPx)
    }.collect(
        MeasurementCollector<Any?>(
            latestHeightsPx = latestHeightsPx,
            blocks = blocks,
            latestVisibleRange = latestVisibleRange,
            density = density,
            viewportHeightPx = viewportHeightPx,
            latestForward = latestForward,
            previousScrollOffsetPx = previousScrollOffsetPx,
            wakeWorker = wakeWorker,
            estimatedHeightsDp = estimatedHeightsDp,
        ),
    )
}

/**
 * toMap copies the state map, so each snapshot keeps the heights as they were when it was taken.
 */
private fun scrollSnapshot(
    deferredLayout: MarkdownDeferredLayout,
    measuredHeightsPx: SnapshotStateMap<Pair<Int, Any?>, Int>,
    contentOriginInScrollPx: MutableFloatState,
): Triple<Int, Float, Map<Pair<Int, Any?>, Int>> =
    Triple(
        first = deferredLayout.scrollOffsetPx(),
        second = contentOriginInScrollPx.floatValue,
        third = measuredHeightsPx.toMap(),
    )
