// Stand-in for httpclientandroidlib's NameValuePair.
package ch.boye.httpclientandroidlib;

public interface NameValuePair extends org.apache.http.NameValuePair {
}
