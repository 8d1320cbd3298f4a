/*
 * Holds an optional result together with the issues collected while producing it; an empty result
 * means failure, whatever the issues contain.
 */
package com.obnevan.connector.client.configuration.tree;

import com.google.common.collect.ImmutableList;

import java.util.Optional;

public final class ProcessResult<T> {

    private final Optional<T> result;

    private final ImmutableList<ProcessingIssue> issues;

    private ProcessResult(Optional<T> result, ImmutableList<ProcessingIssue> issues) {
        this.result = result;
        this.issues = issues;
    }

    public Optional<T> getResult() {
        return result;
    }

    public ImmutableList<ProcessingIssue> getIssues() {
        return issues;
    }

    /**
     * Failure means only that there is no result; issues may exist alongside a successful one.
     */
    public Boolean hasFailed() {
        return !result.isPresent();
    }

    /**
     * Optional.of rejects a null result with a NullPointerException.
     */
    public static <T> ProcessResult<T> of(T result, ProcessingIssue... issues) {
        return new ProcessResult<>(Optional.of(result), ImmutableList.copyOf(issues));
    }

    public static <T> ProcessResult<T> of(ProcessingIssue... issues) {
        return new ProcessResult<>(Optional.empty(), ImmutableList.copyOf(issues));
    }

    public static <T> ProcessResult<T> of(Optional<T> result, ImmutableList<ProcessingIssue> issues) {
        return new ProcessResult<>(result, issues);
    }
}
