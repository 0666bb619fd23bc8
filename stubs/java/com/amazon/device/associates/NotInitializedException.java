// Stand-in for Amazon Associates' NotInitializedException: thrown before AssociatesAPI.initialize.
package com.amazon.device.associates;

public class NotInitializedException extends Exception {
	public NotInitializedException() {
		super("AssociatesAPI.initialize has not run");
	}
}
