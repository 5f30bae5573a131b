package com.ixdevo.abb.player.progress;

/**
 * Steps of finding a source: 0 started, 1 waiting, 3 working, 4 found; negative is a failure.
 */
public class ProgressTracker {

    public interface Progress {
        void update(int step, int percent);
    }
}
