package com.alrito.upgrader;

/** What AutoUpgrader needs to know of the ERP that asks for an upgrade; the ERP implements it. */
public interface UpgradeInfoProvider {

	/**
	 * AutoUpgrader reports each problem through here. The tests collect the messages as a list.
	 */
	void errorMsg(String message);

	boolean canMakeUpgrade();

	String fetchCrmAlritoUrl();

	String getSubRelease();

	String getApplicationVersion();

	boolean isForcedUpdate();

	String getCustomerName();

	String getTomcatServiceName();

	String JAR_NAME();

	String getWorkingDirectory();

	void upgradeAboutToStart();

	boolean outputToFile();
}
