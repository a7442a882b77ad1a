package logging;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** Hands each formatted line to the planted trees; with none planted nothing is logged. */
public final class Log {
    private static final List<Tree> trees = new CopyOnWriteArrayList<>();

    public interface Tree {
        void log(String line);
    }

    /** Writes to Android's log. */
    public static class DebugTree implements Tree {
        @Override
        public void log(String line) {
            android.util.Log.d("cloud.alredex.goj", line);
        }
    }

    public static void plant(Tree tree) {
        trees.add(tree);
    }

    public static void log(String format, Object... args) {
        String line = String.format(format, args);
        for (Tree tree : trees) {
            tree.log(line);
        }
    }
}
