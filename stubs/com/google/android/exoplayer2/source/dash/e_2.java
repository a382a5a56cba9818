// Stand-in for a type of the player library that dash.a_2 names (its repository can't be reached here);
// a_2 calls none of its members.
package com.google.android.exoplayer2.source.dash;

public interface e_2 {
    interface c_2 {}
}
