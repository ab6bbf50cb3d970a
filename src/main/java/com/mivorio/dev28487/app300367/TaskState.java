/*
 * Five job phases: not yet started, in progress, and three separate outcomes.
 */
package com.mivorio.dev28487.app300367;

/** Progress of a PlaylistFileStore or PlaylistBuilder job. */
enum TaskState {
    PENDING, RUNNING, FINISHED, FAILED, CANCELLED
}
