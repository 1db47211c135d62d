/*
 * Base for background loops. startThread replaces any running thread with a new one that calls
 * run, and run calls doWork repeatedly until its own thread is no longer the recorded workerThread
 * or doWork is interrupted. stopThread interrupts the recorded thread and clears the field. The
 * old loop then ends either on an InterruptedException from a blocking call in doWork or at its
 * next identity check, whichever comes first.
 */
package com.netease.leihuo.tracker.worker;

public abstract class Worker implements Runnable {
    private static final String TAG = "Worker";
    private Thread workerThread;

    Worker() {
        StringBuilder sb = new StringBuilder("create new worker ");
        sb.append(getClass().getName());
        log(sb.toString());
    }

    /**
     * Builds id-name,message for the calling thread, for example 12-upload-worker,stop thread.
     */
    private static void log(String message) {
        Thread thread = Thread.currentThread();
        StringBuilder sb = new StringBuilder();
        sb.append(thread.getId());
        sb.append("-");
        sb.append(thread.getName());
        sb.append(",");
        sb.append(message);
    }

    protected abstract void doWork() throws InterruptedException;

    public final void startThread(String threadName) {
        try {
            // Stopping first keeps at most one loop current per worker, though the old thread may
            // still finish the doWork it is in.
            stopThread();
            StringBuilder sb = new StringBuilder("start new thread ,");
            sb.append(threadName);
            log(sb.toString());
            // workerThread is set before start(), so the new thread's first identity check in run
            // sees itself and proceeds.
            workerThread = new Thread(this, threadName);
            workerThread.start();
        } catch (Exception e) {
            e.printStackTrace();
            StringBuilder sb2 = new StringBuilder("launch thread failed,");
            sb2.append(e.getMessage());
            log(sb2.toString());
        }
    }

    public final void stopThread() {
        String message;
        log("stop thread,clear work running state");
        if (workerThread == null) {
            message = "no thread need to stop";
        } else {
            try {
                log("interrupt old thread," + getClass().getName());
                workerThread.interrupt();
                StringBuilder sb = new StringBuilder();
                sb.append(workerThread.getId());
                sb.append("-");
                sb.append(workerThread.getName());
                sb.append(" is interrupt success");
                log(sb.toString());
                workerThread = null;
                return;
            } catch (Exception e) {
                e.printStackTrace();
                StringBuilder sb2 = new StringBuilder("stop thread failed,");
                sb2.append(e.getMessage());
                message = sb2.toString();
            }
        }
        log(message);
    }

    @Override
    public void run() {
        String message;
        Thread currentThread = Thread.currentThread();
        while (true) {
            // Stop once this thread has been replaced or cleared
            if (workerThread != currentThread) {
                StringBuilder sb = new StringBuilder("current thread is deprecate,currentThreadId:");
                sb.append(currentThread.getId());
                sb.append(",");
                sb.append(currentThread.getName());
                log(sb.toString());
                StringBuilder sb2 = new StringBuilder("new thread,threadId:");
                Thread newThread = workerThread;
                // Prints 0 when stopThread cleared the field rather than a new thread replacing
                // it.
                sb2.append(newThread == null ? 0L : newThread.getId());
                sb2.append(",");
                sb2.append(workerThread);
                message = sb2.toString();
                break;
            }
            try {
                doWork();
            } catch (InterruptedException e) {
                e.printStackTrace();
                message = "thread is interrupt";
                break;
            } catch (Exception e2) {
                e2.printStackTrace();
                log(e2.getMessage());
            }
        }
        log(message);
    }
}
