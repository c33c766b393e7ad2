/** Debug trace of the loading and unloading milestones. */
class DebugLog {

    static final void log(String message) {
        System.out.println(message);
    }
}
