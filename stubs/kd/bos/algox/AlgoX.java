/* Stand-in for the platform: written from its callers in this module. */
package kd.bos.algox;

public class AlgoX {
    private AlgoX() {
    }

    public static JobSession createSession(String name, String description) {
        return new JobSession();
    }
}
