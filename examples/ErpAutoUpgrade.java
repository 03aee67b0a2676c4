/*
 * The README's example: an ERP asking AutoUpgrader for an upgrade, as the Nama ERP does.
 * java -cp 003_alrito/target/nama-upgrader.jar examples/ErpAutoUpgrade.java RELEASE_SERVER VERSION CUSTOMER TOMCAT_SERVICE [TOMCAT_FOLDER]
 */

import com.alrito.upgrader.AutoUpgrader;
import com.alrito.upgrader.UpgradeInfoProvider;

/**
 * Gives AutoUpgrader its upgrade details from the command line: release server, version, customer
 * and Tomcat service in args 0 to 3, with an optional working folder in args 4. Upgrades are
 * always allowed and never forced, and their output goes to a file.
 */
public class ErpAutoUpgrade implements UpgradeInfoProvider {
	private final String[] args;

	ErpAutoUpgrade(String[] args) {
		this.args = args;
	}

	public static void main(String[] args) throws Exception {
		AutoUpgrader.upgrade(new ErpAutoUpgrade(args));
		// Sleeps five seconds before reading AutoUpgrader's status.
		Thread.sleep(5000);
		System.out.println("Status: " + AutoUpgrader.getStatus());
	}

	public void errorMsg(String message) {
		System.out.println(message);
	}

	public boolean canMakeUpgrade() {
		return true;
	}

	public String fetchCrmAlritoUrl() {
		return args[0];
	}

	public String getSubRelease() {
		return "";
	}

	public String getApplicationVersion() {
		return args[1];
	}

	public boolean isForcedUpdate() {
		return false;
	}

	public String getCustomerName() {
		return args[2];
	}

	public String getTomcatServiceName() {
		return args[3];
	}

	public String JAR_NAME() {
		return "nama-upgrader.jar";
	}

	public String getWorkingDirectory() {
		// Without a fifth argument the working directory is an empty string.
		return args.length > 4 ? args[4] : "";
	}

	public void upgradeAboutToStart() {
		System.out.println("The upgrade is about to start");
	}

	public boolean outputToFile() {
		return true;
	}
}
