// Stand-in internal: the logged-in user, one for the whole JVM (worker threads see it too).
package kd.bos.standin;

public final class Session {
    private static volatile long userId;

    public static void login(long id) {
        userId = id;
    }

    public static long userId() {
        return userId;
    }
}
