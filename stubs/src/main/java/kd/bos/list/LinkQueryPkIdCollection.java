// Stand-in of the platform type kd.bos.list.LinkQueryPkIdCollection, written from this module's calls.
package kd.bos.list;

import java.util.ArrayList;
import java.util.List;

public class LinkQueryPkIdCollection {
    private final List<Object> pkIds = new ArrayList<>();

    public void addLinkQueryPkId(Object pk) {
        pkIds.add(pk);
    }

    public List<Object> getPkIds() {
        return pkIds;
    }
}
