// Stand-in for a type of the player library that DashChunkSource names; DashChunkSource calls none of its members.
package com.google.android.exoplayer2.source.dash;

/**
 * Empty, unlike ExoPlayer's class, which tracks excluded base URLs.
 */
public final class BaseUrlExclusionList {}
