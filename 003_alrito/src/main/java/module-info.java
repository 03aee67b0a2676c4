/**
 * Open module: every package allows deep reflection at run time, and three are exported.
 */
open module nama.upgrader {
	requires java.desktop;
	requires java.management;
	requires java.prefs;
	requires json.simple;

	exports com.alrito.upgrader;
	exports com.alrito.pos.upgrader;
	exports com.alrito.upgrader.migrator;
}
