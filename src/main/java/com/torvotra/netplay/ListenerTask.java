package com.torvotra.netplay;

/**
 * Runs a player listener's work on the UI thread: task 0 is the error handling.
 */
class ListenerTask implements Runnable {
    private final PlayerErrorListener listener;
    private final int task;

    ListenerTask(PlayerErrorListener listener, int task) {
        this.listener = listener;
        this.task = task;
    }

    @Override
    public void run() {
        switch (this.task) {
            case 0:
                PlayerErrorListener.invokePlayerError(this.listener);
                break;
        }
    }
}
