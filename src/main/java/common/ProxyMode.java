package common;

public enum ProxyMode {
    /** The configuration's routing rules decide which connections take the proxy. */
    SMART,
    /** Every connection takes the proxy. */
    GLOBAL
}
