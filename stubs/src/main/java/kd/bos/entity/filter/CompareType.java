// Stand-in of the platform type kd.bos.entity.filter.CompareType, written from this module's calls.
package kd.bos.entity.filter;

public class CompareType {
    private final String id;

    public CompareType(String id) {
        this.id = id;
    }

    public String getId() {
        return id;
    }
}
