package app.tasks;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.concurrent.Callable;
import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;

// chain tasks so that each task will be executed in the order they are added.
public class SerialExecutor implements Executor {
    private final Object lock = new Object();
    private Task tail;
    private final ExecutorService executor;
    SerialExecutor(ExecutorService executor) {
        // Starts from a completed task so the first job runs at once.
        tail= Tasks.forResult(null);
        this.executor = executor;
    }

    public ExecutorService getExecutor() {
        return executor;
    }

    public Task enqueue(final Runnable runnable) {
            synchronized (lock) {
                // The lock makes concurrent calls chain onto distinct tails. continueWithTask runs
                // even when the previous task failed, so one failure never stalls the queue.
                tail = tail.continueWithTask(executor, task -> {
                    runnable.run();
                    return Tasks.forResult(null);
                });
                return tail;
            }
    }

    @Override
    /**
     * WARNING !!
     *
     * This method doesnt add this task to the queue, but to a separate one. Use wisely !
     *
     */
    public void execute(Runnable r) {
        executor.execute(r);
    }

    public Task submit(final Callable callable) {
        synchronized (lock) {
            // The callable must return a Task; the next job waits until that returned task
            // completes.
            tail = tail.continueWithTask(executor, task -> (Task) callable.call());
            return tail;
        }
    }
}
