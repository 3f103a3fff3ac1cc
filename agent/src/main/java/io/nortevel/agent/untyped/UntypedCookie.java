/*
 * Exposes a cookie object's name and value through property reads by name, with its class given
 * only as a string.
 */
package io.nortevel.agent.untyped;

public class UntypedCookie extends UntypedReference {

  @Deprecated
  public UntypedCookie() {
    super(new Object());
  }

  public UntypedCookie(Object object) {
    super(object, "javax.servlet.http.Cookie");
  }

  public String getName() {
    return getProperty("name", String.class);
  }

  public String getValue() {
    return getProperty("value", String.class);
  }
}
