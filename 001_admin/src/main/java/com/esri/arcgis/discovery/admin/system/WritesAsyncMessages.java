/*
 * Marker annotation with no members, recorded in class files but not kept at run time.
 */
package com.esri.arcgis.discovery.admin.system;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@Retention(RetentionPolicy.CLASS)
public @interface WritesAsyncMessages {
	
}
