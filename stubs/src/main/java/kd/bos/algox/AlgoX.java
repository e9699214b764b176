// Stand-in of the platform type kd.bos.algox.AlgoX, written from this module's calls.
package kd.bos.algox;

public class AlgoX {
    private AlgoX() {
    }

    public static JobSession createSession(String name) {
        return new JobSession(name);
    }
}
