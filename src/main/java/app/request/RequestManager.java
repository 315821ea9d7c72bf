/*
 * Runs commands with OkHttp. enqueue hands each command to a single dispatcher thread, which
 * either parks it behind a running command of the same name, defers it on a stack while any
 * request runs, or starts it on a five-thread pool. The pool thread executes the call, feeds the
 * result into the command's Callback methods and lowers the running counts. It then notifies the
 * parked commands and the command's status through WorkService.runOnMain. Each finish tries to pop
 * one deferred command, and either enqueues the chained next command or, on failure, fails the
 * whole chain without running it. init() must be called once before getInstance().
 */
package app.request;

import android.net.TrafficStats;

import com.belsatro.sdk.util.engine.BelsatroUtil;
import com.google.firebase.perf.network.FirebasePerfOkHttpClient;

import app.concurrent.NamedThreadFactory;
import app.log.Logger2;
import app.log.TaggedLogger;
import events.WorkService;

import java.io.IOException;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Stack;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

public final class RequestManager extends TaggedLogger {

    public static final int ERROR_UNKNOWN = -1;
    public static final int ERROR_NETWORK = -2;
    public static final int ERROR_TIMEOUT = -4;

    private final ExecutorService executor;
    private final ExecutorService dispatcher = Executors.newSingleThreadExecutor(new NamedThreadFactory("OkWebInit", true));
    private OkHttpClient httpClient;
    /**
     * Deferred stackable commands. Popping is last-in first-out, so the command deferred most
     * recently runs first.
     */
    private final Stack<Command> stackedCommands = new Stack<>();
    /**
     * Running count per command name. An entry exists only while its count is at least 1.
     */
    private final Map<String, Integer> ongoingCounts = new HashMap<>();
    /**
     * Commands parked under the name of a running command. The list is removed and notified when a
     * command of that name completes.
     */
    private final Map<String, List<Command>> waitingCommands = new HashMap<>();
    private static RequestManager instance = null;
    /**
     * Total running commands across all names, guarded by the ongoingCounts lock. Stacking and
     * popping look only at this total.
     */
    private int ongoingCount = 0;

    private void dispatchCommand(Command command) {
        String commandName = command.getName();
        // A request with the same name is running: wait for its result instead of sending again
        synchronized (waitingCommands) {
            // The check and the parking share the waitingCommands lock with runCommand's
            // completion block, which lowers the count and takes the waiting list under that same
            // lock. A parked command is therefore either picked up by that completion or never
            // parked.
            if (command.shouldSkipIfOngoing() && isOngoing(commandName)) {
                logDebug("Command[%s] already ongoing and shouldSkipIfAlreadyOngoing[%s]", commandName, command.shouldSkipIfOngoing());
                addWaiting(command);
                popStack();
                return;
            }
        }
        // A stackable command is deferred only if a request of any name is running; otherwise it
        // starts at once.
        if (command.isStackable() && stackCommand(command)) {
            popStack();
            return;
        }
        startCommand(command);
    }

    private void addWaiting(Command command) {
        synchronized (waitingCommands) {
            List<Command> commandList = waitingCommands.get(command.getName());
            if (commandList == null) {
                commandList = new ArrayList<>();
            }
            commandList.add(command);
            waitingCommands.put(command.getName(), commandList);
        }
    }

    private boolean stackCommand(Command command) {
        if (command == null) {
            logInfo("Can't stack! Command is null!");
            return false;
        }
        boolean active = false;
        synchronized (ongoingCounts) {
            if (ongoingCount > 0) {
                active = true;
            }
        }
        if (active) {
            log(0, "Stacking command[%s] with ID[%s]", command.getClass().getSimpleName(), command.getName());
            stackedCommands.add(command);
            return true;
        }
        return false;
    }

    private void startCommand(Command command) {
        log(0, "Command[%s] execution started, ID[%s]", command.getClass().getSimpleName(), command.getName());
        WorkService.runOnMain(command::onStart);
        // The count is raised on the dispatcher thread before the task is submitted, so the next
        // dispatched command already sees this name as running.
        incrementOngoing(command);
        executor.execute(() -> runCommand(command));
    }

    private void popStack() {
        int ongoing = 0;
        Command command = null;
        synchronized (ongoingCounts) {
            ongoing = ongoingCount;
        }
        // Pops at most one command, and only when the total is zero. The popped command goes back
        // through enqueue, so it is checked again for parking and stacking.
        if (ongoing <= 0) {
            synchronized (stackedCommands) {
                if (!stackedCommands.isEmpty()) {
                    command = stackedCommands.pop();
                    if (command != null) {
                        logDebug("Popping command[%s]", command.getName());
                    }
                }
            }
        } else {
            logDebug("Won't pop, %d request still ongoing", ongoing);
        }
        if (command != null) {
            enqueue(command);
        }
    }

    private RequestManager() {
        ongoingCount = 0;
        executor = Executors.newFixedThreadPool(5, new NamedThreadFactory("OkWeb"));
        // Only the read timeout is set, to 30 seconds; the other timeouts keep OkHttp's defaults.
        httpClient = new OkHttpClient.Builder().readTimeout(30L, TimeUnit.SECONDS).build();
    }

    public static RequestManager getInstance() {
        RequestManager result = instance;
        if (result != null) {
            return result;
        }
        throw new IllegalStateException("OkWeb has not been initialized");
    }

    public static void init() {
        if (instance != null) {
            throw new IllegalStateException("OkWeb is already initialized");
        }
        instance = new RequestManager();
    }

    protected void incrementOngoing(Command command) {
        String name = command.getName();
        synchronized (ongoingCounts) {
            // Example: two commands named Sync started back to back give a total of 2 and
            // {Sync=2}. The first finish leaves 1 and {Sync=1}; the second removes the entry and
            // brings the total to 0.
            ongoingCount++;
            int count = 1;
            if (ongoingCounts.containsKey(name)) {
                Integer oldCount = ongoingCounts.get(name);
                if (oldCount != null) {
                    count = oldCount + 1;
                }
            }
            logDebug("[%s]ongoingRequests: %s", name, count);
            ongoingCounts.put(name, count);
        }
    }

    protected void decrementOngoing(String name) {
        synchronized (ongoingCounts) {
            ongoingCount--;
            // Clamped at zero, so an unmatched decrement cannot offset a later increment.
            if (ongoingCount < 0) {
                ongoingCount = 0;
            }
            if (ongoingCounts.containsKey(name)) {
                Integer oldCount = ongoingCounts.get(name);
                int count = 0;
                if (oldCount != null) {
                    count = oldCount;
                }
                count--;
                if (count <= 0) {
                    ongoingCounts.remove(name);
                } else {
                    ongoingCounts.put(name, count);
                }
                logDebug("[%s]ongoingRequests: %s", name, count);
            } else {
                logDebug("[%s]ongoingRequests: NONE", name);
            }
        }
    }

    public int getOngoingCount(String request) {
        int count = 0;
        synchronized (ongoingCounts) {
            Integer result = ongoingCounts.get(request);
            if (result != null) {
                count = result;
            }
        }
        return count;
    }

    /**
     * Check if request by given name is ongoing.
     */
    public boolean isOngoing(String name) {
        return getOngoingCount(name) > 0;
    }

    /**
     * Enqueue a command to be executed (or stacked) by the request manager.
     */
    public void enqueue(Command command) {
        if (command == null) {
            return;
        }
        dispatcher.execute(() -> dispatchCommand(command));
    }

    private void log(int level, String msg, Object... params) {
        Logger2.log(null, tag, msg, level, isEnabled(), params);
    }

    private void runCommand(Command command) {
        int errorCode = ERROR_UNKNOWN;
        boolean success = false;
        String mName = command.getName();
        // Tags this pool thread's socket traffic for Android TrafficStats and renames the thread
        // after the command.
        TrafficStats.setThreadStatsTag(200);
        Thread.currentThread().setName(mName);
        long startTime = System.currentTimeMillis();
        Call apiCall = null;
        try {
            Request request = command.getRequest();
            apiCall = httpClient.newCall(request);
            logDebug("runCommand[%s]: %s", command.getName(), request.url());
            // Firebase Performance's wrapper around execute runs the call synchronously on this
            // pool thread.
            Response response = FirebasePerfOkHttpClient.execute(apiCall);
            success = response.isSuccessful();
            // errorCode holds the HTTP status even on success, e.g. 200, and that value is what
            // the parked commands receive.
            errorCode = response.code();
            command.onResponse(apiCall, response);
        } catch (SocketTimeoutException timeoutException) {
            logInfoThrowable(timeoutException, "SockedTimeoutException error making request[%s]", command.getName());
            errorCode = ERROR_TIMEOUT;
            success = false;
            command.onFailure(apiCall, timeoutException);
        } catch (IOException networkException) {
            errorCode = ERROR_NETWORK;
            success = false;
            command.onFailure(apiCall, networkException);
        } catch (Exception unknownException) {
            errorCode = ERROR_UNKNOWN;
            success = false;
            logInfoThrowable(unknownException, "Unexpected error making request[%s]", command.getName());
            String message = String.format("Unexpected error making Request[%s]", command.getName());
            command.onFailure(apiCall, new IOException(message));
        }
        synchronized (waitingCommands) {
            decrementOngoing(mName);
            String timeUsed = BelsatroUtil.time().logTimeFrom(startTime);
            log(3, "Command[%s] execution ended, ID[%s] total time[%s]", command.getClass().getSimpleName(), command.getName(), timeUsed);
            completeCommand(command, success, errorCode);
        }
        // Popping happens before chaining, so a deferred command is re-enqueued ahead of the next
        // link of the chain.
        popStack();
        Command next = command.getNext();
        if (next != null) {
            if (success) {
                enqueue(next);
            } else {
                failChain(next, errorCode);
            }
        }
    }

    /**
     * Walks the chain recursively and marks each link failed with the original code. Each link's
     * parked commands of the same name get onError and the link gets onStatus(false), but no link
     * is started or given onStart.
     */
    private void failChain(Command command, int errorCode) {
        if (command == null) {
            return;
        }
        completeCommand(command, false, errorCode);
        failChain(command.getNext(), errorCode);
    }

    private void completeCommand(Command command, boolean success, int errorCode) {
        final List<Command> commands;
        synchronized (waitingCommands) {
            commands = waitingCommands.remove(command.getName());
        }
        // The waiting list is taken under the lock before posting, so commands parked after this
        // point wait for the next run of that name.
        WorkService.runOnMain(() -> notifyCompletion(commands, success, errorCode, command));
    }

    private void notifyCompletion(List<Command> commands, boolean success, int errorCode, Command command) {
        notifyWaiting(commands, success, errorCode);
        command.onStatus(success);
    }

    /**
     * Parked AbstractCallbackCommand instances get onSuccess2 or onError with a null response, and
     * every parked command then gets onStatus.
     */
    private void notifyWaiting(List<Command> waitingCommands, boolean success, int errCode) {
        if (waitingCommands == null) {
            return;
        }
        Command command;
        for (int a = 0, n = waitingCommands.size(); a < n; a++) {
            command = waitingCommands.get(a);
            if (command instanceof AbstractCallbackCommand) {
                if (success) {
                    ((AbstractCallbackCommand) command).onSuccess2(errCode, null);
                } else {
                    ((AbstractCallbackCommand) command).onError(errCode, null);
                }
            }
            command.onStatus(success);
        }
    }

}
