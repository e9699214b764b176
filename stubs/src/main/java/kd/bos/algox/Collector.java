// Stand-in of the platform type kd.bos.algox.Collector, written from this module's calls.
package kd.bos.algox;

/** Takes the rows a function emits. */
public interface Collector {
    void collect(RowX row);
}
