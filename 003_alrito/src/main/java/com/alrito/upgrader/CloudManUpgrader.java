/*
 * Upgrades cloudman.war from the vendor's URL by handing the arguments to AttendanceCronUpgrader's
 * shared WAR upgrade routine.
 */
package com.alrito.upgrader;

import java.io.IOException;

public class CloudManUpgrader {
	public static void start(String args[]) throws IOException, InterruptedException {
		AttendanceCronUpgrader.upgradeWarFile(args, "cloudman.war", "https://vendor.example/bin/cloudman.war");
	}
}
