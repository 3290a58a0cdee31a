package studio.zaldelio.vconnect.routing;

/**
 * How a pool picks among its allowed targets: first in order, at random, or the emptiest.
 */
public enum SelectionMode {
    LIST,
    RANDOM,
    BALANCED
}
