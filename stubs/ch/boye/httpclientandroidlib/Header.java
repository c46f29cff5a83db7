// Stand-in for httpclientandroidlib's Header: an org.apache.http header.
package ch.boye.httpclientandroidlib;

public class Header extends org.apache.http.message.BasicHeader {

	public Header(String name, String value) {
		super(name, value);
	}
}
