/*
 * An enum of four route contexts: join, fallback, silent lobby and permission route.
 */
package studio.zaldelio.vconnect.routing;

public enum RouteContext {
    JOIN,
    FALLBACK,
    SILENT_LOBBY,
    PERMISSION_ROUTE
}
