package com.mivorio.dev28487.app300367;

/**
 * A task that reads tags and hands them to a MetadataCallback.
 */
public interface MetadataSink extends DownloadTask {
}
