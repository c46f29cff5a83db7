// Stand-in for httpclientandroidlib's HttpResponse: the org.apache.http response, headers as our Header.
package ch.boye.httpclientandroidlib;

import org.apache.http.message.BasicHttpResponse;

public class HttpResponse extends BasicHttpResponse {

	public HttpResponse(org.apache.http.HttpResponse r) {
		super(r.getStatusLine());
		setHeaders(r.getAllHeaders());
		setEntity(r.getEntity());
	}

	@Override
	public Header[] getAllHeaders() {
		org.apache.http.Header[] h = super.getAllHeaders();
		Header[] out = new Header[h.length];
		for (int i = 0; i < h.length; i++)
			out[i] = new Header(h[i].getName(), h[i].getValue());
		return out;
	}
}
