/*
 * Contract for building a request: a target URL, named string parameters, and the body text they
 * serialise to.
 */
package app.http;

public interface RequestBuilder {
    public abstract String getUrl();

    public abstract void put(String name, String value);

    public abstract String toBodyString();
}
