package com.google.android.exoplayer2.source.dash;

import java.util.List;

import com.google.android.exoplayer2.trackselection.ExoTrackSelection;

import com.google.android.exoplayer2.upstream.LoaderErrorThrower;
import com.google.android.exoplayer2.upstream.TransferListener;

import com.google.android.exoplayer2.Format;

import com.google.android.exoplayer2.analytics.PlayerId;

import com.google.android.exoplayer2.source.chunk.ChunkSource;

import com.google.android.exoplayer2.source.dash.manifest.DashManifest;

/** A {@link ChunkSource} for DASH content. */
public interface DashChunkSource extends ChunkSource {

  /** Factory for {@link DashChunkSource}s. */
  interface Factory {
    /** Creates a {@link DashChunkSource}. */
    DashChunkSource createDashChunkSource(
        LoaderErrorThrower manifestLoaderErrorThrower,
        DashManifest manifest,
        BaseUrlExclusionList baseUrlExclusionList,
        int periodIndex,
        int[] adaptationSetIndices,
        ExoTrackSelection trackSelection,
        int type,
        long elapsedRealtimeOffsetMs,
        boolean enableEventMessageTrack,
        List<Format> closedCaptionFormats,
        PlayerEmsgHandler.PlayerTrackEmsgHandler playerEmsgHandler,
        TransferListener transferListener,
        PlayerId playerId);
  }

  /** Passes a new track selection. */
  void updateTrackSelection(ExoTrackSelection trackSelection);

  /** Passes a new manifest and the index of the period in it. */
  void updateManifest(DashManifest manifest, int periodIndex);
}
