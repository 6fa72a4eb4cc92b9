/*
 * Holds the app-scoped permission name for cloud-to-device messages as a constant.
 */
package com.synotro.android.controller;

public final class Manifest {
	public static final class permission {
		public static final String C2D_MESSAGE = "com.synotro.android.controller.permission.C2D_MESSAGE";
	}
}
