/**
 * Exports the shared packages; java.logging is required by LoggingConfigurator.
 */
module nama.common {
    requires java.logging;
    exports com.alrito.common;
    exports com.alrito.common.constants;
    exports com.alrito.common.exceptions;
    exports com.alrito.common.utilities;
}
