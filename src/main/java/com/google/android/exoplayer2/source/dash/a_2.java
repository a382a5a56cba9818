package com.google.android.exoplayer2.source.dash;

import java.util.List;

import o5.t_2;

import p5.i0_2;
import p5.p0_2;

import t3.r1_2;

import u3.u1_2;

import x4.j_2;

/** A {@link j_2} for DASH content. */
public interface a_2 extends j_2 {

  /** Factory for {@link a_2}s. */
  interface a_3 {
    /** Creates an {@link a_2}. */
    a_2 a(
        i0_2 manifestLoaderErrorThrower,
        z4.c_2 manifest,
        y4.b_2 baseUrlExclusionList,
        int periodIndex,
        int[] adaptationSetIndices,
        t_2 trackSelection,
        int type,
        long elapsedRealtimeOffsetMs,
        boolean enableEventMessageTrack,
        List<r1_2> closedCaptionFormats,
        e_2.c_2 playerEmsgHandler,
        p0_2 transferListener,
        u1_2 playerId);
  }

  /** Passes a new track selection. */
  void b(t_2 trackSelection);

  /** Passes a new manifest and the index of the period in it. */
  void c(z4.c_2 manifest, int periodIndex);
}
