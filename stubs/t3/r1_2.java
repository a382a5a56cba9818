// Stand-in for a type of the player library that dash.a_2 names (its repository can't be reached here);
// a_2 calls none of its members.
package t3;

public interface r1_2 {}
