public final class BackgroundTask implements Runnable {
    public static String sourceName;
    public static String targetName;
    public static boolean done;
    public static byte result = 0;

    private static byte compute(String source, String target) {
        return 1;
    }

    public final void run() {
        // result reads 4 while compute runs; done turns true only afterwards.
        result = 4;
        result = compute(sourceName, targetName);
        done = true;
    }
}
