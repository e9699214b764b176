// Stand-in of the platform type kd.bos.algo.JoinType, written from this module's calls.
package kd.bos.algo;

public enum JoinType {
    INNER, LEFT
}
