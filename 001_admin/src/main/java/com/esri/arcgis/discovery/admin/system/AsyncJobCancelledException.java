/*
 * Checked exception that marks an asynchronous job stopped by cancellation.
 */
package com.esri.arcgis.discovery.admin.system;

public class AsyncJobCancelledException extends Exception
{
}
