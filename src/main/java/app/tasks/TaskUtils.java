/*
 * Combines two Play services Tasks into one that settles with whichever finishes first. Both get
 * the same continuation, run on the completing thread; the first success or failure is recorded
 * through trySetResult or trySetException, and later outcomes are ignored.
 */
package app.tasks;

import com.google.android.gms.tasks.CancellationTokenSource;
import com.google.android.gms.tasks.Continuation;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;
import com.google.android.gms.tasks.Tasks;

import java.util.concurrent.Executor;
import java.util.concurrent.atomic.AtomicBoolean;

public abstract class TaskUtils   {
    private static final Executor DIRECT_EXECUTOR =Runnable::run;

    // completes with the result or failure of whichever task finishes first
    public static Task race(Task t1, Task t2) {
        CancellationTokenSource cancellationTokenSource = new CancellationTokenSource();

        TaskCompletionSource completionSource
                = new TaskCompletionSource(cancellationTokenSource.getToken());

        // Set by the first cancelled input; the second cancellation sees true and cancels the
        // token, which cancels the combined task, so one cancelled input plus one success yields
        // that success.
        AtomicBoolean oneTaskCancelled = new AtomicBoolean(false);

        Continuation winnerResolvedContinuation = (Task res) -> {
            if (res.isSuccessful()) {
                completionSource.trySetResult(res.getResult());
            } else if (res.getException() != null) {
                completionSource.trySetException(res.getException());
            } else {
                boolean otherTaskCancelled = oneTaskCancelled.getAndSet(true);
                if (otherTaskCancelled) {
                    cancellationTokenSource.cancel();
                }
            }
            return Tasks.forResult(null);
        };

        t1.continueWithTask(DIRECT_EXECUTOR, winnerResolvedContinuation);
        t2.continueWithTask(DIRECT_EXECUTOR, winnerResolvedContinuation);
        return completionSource.getTask();
    }




}
