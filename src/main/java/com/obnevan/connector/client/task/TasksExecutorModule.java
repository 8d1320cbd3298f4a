/*
 * Accepts tasks of the query and discover types, checks that each carries the matching request
 * class, and runs it: a query as one job on a shared cached pool, a discovery through the envoy
 * client on a pool made for that task. Each accepted task stays in a map under its id until it
 * reports a state other than RUNNING. That report removes it, shuts down its discovery pool and
 * marks it ended, so later reports are dropped. Cancelling reports STOPPED first and interrupts
 * only if that report was accepted, and after stop no new task is accepted.
 */
package com.obnevan.connector.client.task;

import com.google.common.util.concurrent.ThreadFactoryBuilder;
import com.obnevan.connector.api.v1.AgentConnector;
import com.obnevan.connector.api.v1.TaskData;
import com.obnevan.connector.api.v1.TaskResponse;
import com.obnevan.connector.api.v1.TaskStateReference;
import com.obnevan.connector.api.v1.TaskStateReferences;
import com.obnevan.connector.api.v1.TaskTypeReferences;
import com.obnevan.envoy.api.client.ClientRequest;
import com.obnevan.envoy.api.client.ClientResponse;
import com.obnevan.envoy.api.client.EnvoyClient;
import com.obnevan.envoy.api.client.discovery.ClientDiscoveryListener;
import com.obnevan.envoy.api.client.discovery.ClientDiscoveryRequest;

import java.io.Serializable;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Runs the tasks that the server sends on threads of its own and reports their results through the connector.
 */
public class TasksExecutorModule {

    private static final Logger LOGGER = Logger.getLogger(TasksExecutorModule.class.getName());

    private final EnvoyClient envoyClient;
    /**
     * Cached pool: each query gets an idle or new thread named task-N, so queries do not queue
     * behind one another.
     */
    private final ExecutorService executor = Executors.newCachedThreadPool(
            new ThreadFactoryBuilder().setNameFormat("task-%d").build());
    /**
     * Keyed by task id; report removes an entry with the two-argument remove, which drops it only
     * while it still maps to that same RunningTask.
     */
    private final Map<String, RunningTask> runningTasks = new ConcurrentHashMap<>();
    /**
     * Volatile so that a stop on one thread is seen by startTask on another.
     */
    private volatile boolean stopped;

    public TasksExecutorModule(EnvoyClient envoyClient) {
        this.envoyClient = envoyClient;
    }

    public void startTask(TaskData<?> task, AgentConnector connector) throws UnableToStartTaskException {
        final Object data = task.getData();
        // Checked before the type, so a stopped module refuses every task, known type or not.
        if (stopped) {
            throw new UnableToStartTaskException("Task " + task.getId() + " not started: the module is stopped");
        }
        final boolean query = TaskTypeReferences.QUERY.equals(task.getType());
        if (!query && !TaskTypeReferences.DISCOVER.equals(task.getType())) {
            throw new UnableToStartTaskException("Task " + task.getId() + " has an unknown type: " + task.getType());
        }
        // A query must carry a ClientRequest and a discovery a ClientDiscoveryRequest; null data
        // fails instanceof and is reported with null as its class.
        if (!(query ? data instanceof ClientRequest : data instanceof ClientDiscoveryRequest)) {
            throw new UnableToStartTaskException("Task " + task.getId() + " of type " + task.getType()
                    + " carries data of another class: " + (data == null ? null : data.getClass().getName()));
        }
        final RunningTask runningTask = new RunningTask(task.getId(), connector);
        // putIfAbsent registers and checks in one atomic step: a second start with the id of a
        // running task is refused and the first keeps running.
        if (runningTasks.putIfAbsent(task.getId(), runningTask) != null) {
            throw new UnableToStartTaskException("Task " + task.getId() + " is already running");
        }
        if (query) {
            // The future is stored only after submit returns, so a cancel arriving in between
            // reports STOPPED without interrupting, and the job's own later report is then dropped
            // because the task has ended.
            runningTask.future = executor.submit(() -> runQuery(runningTask, (ClientRequest) data));
        } else {
            // A pool per discovery, named after the task id, so ending this task shuts down only
            // its threads.
            runningTask.discoveryExecutor = Executors.newCachedThreadPool(
                    new ThreadFactoryBuilder().setNameFormat("discovery-" + task.getId() + "-%d").build());
            envoyClient.performDiscovery(runningTask.discoveryExecutor, (ClientDiscoveryRequest) data,
                    new DiscoveryListener(runningTask));
        }
    }

    /**
     * Reports SUCCEEDED with the retrieved parameters or, on any exception, FAILED with no data;
     * both carry progress 1.0.
     */
    private void runQuery(RunningTask task, ClientRequest request) {
        try {
            task.report(1.0, envoyClient.retrieveParams(request), TaskStateReferences.SUCCEEDED);
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Exception running task " + task.id, e);
            task.report(1.0, null, TaskStateReferences.FAILED);
        }
    }

    /**
     * An unknown or already ended id only logs a warning.
     */
    public void cancelTask(String id) {
        RunningTask task = runningTasks.get(id);
        if (task == null) {
            LOGGER.log(Level.WARNING, "Task {0} is not running, nothing to cancel", id);
        } else {
            task.cancel();
        }
    }

    public void cancelAllTasks() {
        // Works on a snapshot, since each cancel removes its task from the map being read.
        List.copyOf(runningTasks.values()).forEach(RunningTask::cancel);
    }

    /**
     * Order: the flag refuses new tasks, cancelling reports STOPPED and stops each discovery pool,
     * then shutdownNow interrupts any remaining query threads.
     */
    public void stop() {
        stopped = true;
        cancelAllTasks();
        executor.shutdownNow();
    }

    private final class RunningTask {
        private final String id;
        private final AgentConnector connector;
        private volatile Future<?> future;
        private volatile ExecutorService discoveryExecutor;
        /**
         * Read and written only inside the synchronized report; once true, every later report
         * returns false.
         */
        private boolean ended;

        private RunningTask(String id, AgentConnector connector) {
            this.id = id;
            this.connector = connector;
        }

        /**
         * Reports the task's state unless it has already ended; a state other than RUNNING ends it.
         */
        private synchronized boolean report(Double progress, Serializable data, TaskStateReference state) {
            if (ended) {
                return false;
            }
            // Any final state ends the task; shutdown lets the discovery pool finish work already
            // submitted instead of interrupting it.
            if (!TaskStateReferences.RUNNING.equals(state)) {
                ended = true;
                runningTasks.remove(id, this);
                if (discoveryExecutor != null) {
                    discoveryExecutor.shutdown();
                }
            }
            // Sent while holding the lock, so one task's reports reach the connector in the order
            // they were accepted; a failing send is logged and still returns true.
            try {
                connector.reportResult(null, new TaskResponse<>(id, progress, data, state));
            } catch (Exception e) {
                LOGGER.log(Level.SEVERE, "Exception reporting result of task " + id, e);
            }
            return true;
        }

        private void cancel() {
            // Only the call that ends the task interrupts it; cancelling an ended task does
            // nothing.
            if (report(null, null, TaskStateReferences.STOPPED)) {
                if (future != null) {
                    future.cancel(true);
                }
                if (discoveryExecutor != null) {
                    discoveryExecutor.shutdownNow();
                }
            }
        }
    }

    private static final class DiscoveryListener implements ClientDiscoveryListener {
        private final RunningTask task;

        private DiscoveryListener(RunningTask task) {
            this.task = task;
        }

        @Override
        public void onResult(ClientResponse cr) {
            // Each result is sent on its own with no progress value and keeps the task running.
            task.report(null, cr, TaskStateReferences.RUNNING);
        }

        @Override
        public void onProgress(double progress) {
            task.report(progress, null, TaskStateReferences.RUNNING);
        }

        @Override
        public void onFinish() {
            task.report(1.0, null, TaskStateReferences.SUCCEEDED);
        }
    }
}
