/*
 * Carries a target URL besides the id and expiry; lookupInetAddress returns it only when no
 * unexpired block covers the address.
 */
package io.nortevel.agent.session.action;

/**
 * The request is redirected to a URL.
 */
public class RedirectActionData extends AbstractActionData {
    private final String url;

    public RedirectActionData(String id, long expiryMillis, String url) {
        super(id, expiryMillis);
        this.url = url;
    }

    public String getUrl() {
        return url;
    }

    @Override
    public String toString() {
        return toStringHelper().add("url", url).toString();
    }
}
