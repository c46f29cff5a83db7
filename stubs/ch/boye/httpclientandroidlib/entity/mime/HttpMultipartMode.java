// Stand-in for httpclientandroidlib's HttpMultipartMode.
package ch.boye.httpclientandroidlib.entity.mime;

public enum HttpMultipartMode {
	/**
	 * Only BROWSER_COMPATIBLE exists here; the library's enum also has STRICT and RFC6532.
	 */
	BROWSER_COMPATIBLE
}
