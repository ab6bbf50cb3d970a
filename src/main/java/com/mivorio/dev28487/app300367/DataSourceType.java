/*
 * The kinds of data source PlayerController records; NONE means no source is set.
 */
package com.mivorio.dev28487.app300367;

public enum DataSourceType
{
    NONE, FILE_DESCRIPTOR, PATH_OR_URL, CONTENT_URI 
}
