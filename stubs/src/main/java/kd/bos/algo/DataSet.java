// Stand-in of the platform type kd.bos.algo.DataSet, written from this module's calls.
package kd.bos.algo;

/**
 * An in-memory row set. Every operation returns a new set and leaves this one as it was, so a set
 * can be read more than once. Expressions are those of {@link Expr}.
 */
public interface DataSet extends Iterable<Row>, AutoCloseable {
    RowMeta getRowMeta();

    @Override
    void close();

    DataSet copy();

    boolean isEmpty();


    /** Comma-separated expressions, each with an optional "as alias". */
    DataSet select(String exprs);

    /** One expression (or field name) per item. */
    DataSet select(String[] items);

    DataSet filter(String expr);

    DataSet addField(String expr, String alias);

    DataSet addFields(String[] exprs, String[] aliases);

    GroupbyDataSet groupBy(String[] fields);

    JoinDataSet join(DataSet right);

    JoinDataSet join(DataSet right, JoinType type);

    JoinDataSet leftJoin(DataSet right);

    /** All rows of this set followed by those of the others (matched by position, duplicates kept). */
    DataSet union(DataSet... others);

    DataSet distinct();

    /** Items are "field" or "field desc"; nulls come first in ascending order. */
    DataSet orderBy(String[] fields);

    /**
     * One set per expression with the rows it holds true for (a row may go to several); with
     * withRest one more set holds the rows that matched none.
     */
    DataSet[] splitByFilter(String[] exprs, boolean withRest);

    DataSet map(MapFunction function);

    CachedDataSet cache(CacheHint hint);
}
