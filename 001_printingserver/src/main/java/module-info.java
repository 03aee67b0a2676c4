/**
 * Opens every package for reflection and requires the web, JSON, desktop, JavaFX, tray and shared
 * printing modules.
 */
open module nama.printing.server {
    requires com.fasterxml.jackson.databind;
    requires spring.web;
    requires java.desktop;
    requires javafx.graphics;
    requires javafx.controls;
    requires FXTrayIcon;
    requires spring.boot;
    requires spring.boot.autoconfigure;
    requires spring.context;
    requires nama.common;
    requires printing.common;
}
